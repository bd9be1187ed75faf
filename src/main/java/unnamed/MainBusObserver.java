package unnamed;

import androidx.lifecycle.Observer;

import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

/**
 * Activity_Main's bus observer while it is started: kind 0 takes EventMessage and runs it on the
 * UI thread as DispatchRunnable kind 0; kind 1 takes NavMessage.
 */
public final class MainBusObserver implements Observer<Object> {
    public final Activity_Main activity;
    public final int kind;

    public MainBusObserver(Activity_Main activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object message) {
        if (kind == 0) {
            activity.runOnUiThread(new DispatchRunnable(0, activity, (EventMessage) message));
        } else {
            throw new UnsupportedOperationException("PENDING screen");
        }
    }
}
