package unnamed;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

/**
 * The SSL error dialog's continue button: the page loads despite the certificate error.
 */
public final class PositiveClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final SslErrorHandler handler;

    public PositiveClickListener(int kind, SslErrorHandler handler) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        handler.proceed();
    }
}
