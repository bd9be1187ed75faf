package unnamed;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

/**
 * The SSL error dialog's back button: the load is cancelled and the view goes back a page.
 */
public final class BackClickListener implements DialogInterface.OnClickListener {
    public final SslErrorHandler handler;
    public final WebView webView;

    public BackClickListener(SslErrorHandler handler, WebView webView) {
        this.handler = handler;
        this.webView = webView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        handler.cancel();
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }
}
