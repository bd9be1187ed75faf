package unnamed;

import android.content.DialogInterface;
import android.webkit.WebView;

/**
 * The SSL error dialog dismissed without a choice: the pending load is stopped and the view goes
 * back a page, as with the back button.
 */
public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final WebView webView;

    public CancelListener(int kind, WebView webView) {
        this.kind = kind;
        this.webView = webView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        webView.stopLoading();
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }
}
