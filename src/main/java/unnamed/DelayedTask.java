package unnamed;

import android.widget.Toast;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.NautilusApp;

/**
 * A small task for the main thread. kind 1 tells the user that the diagnostic log is empty, when
 * the web client asks to email it.
 */
public final class DelayedTask implements Runnable {
    public final int kind;

    public DelayedTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                Toast.makeText(NautilusApp.instance, R.string.diagnostics_log_empty, Toast.LENGTH_LONG).show();
                return;
        }
    }
}
