package unnamed;

import android.webkit.WebView;

import com.brivavan.mobile.android.nautilus.NautilusApp;

/**
 * Posted by NautilusApp.recoverFromWebViewFailure: loads the failed request again, up to
 * maxRetries times; after that the failure is reported as "<name>:view:failure".
 */
public final class RetryRunnable implements Runnable {
    public final NautilusApp app;
    public final String name;
    public final String requestUrl;
    public final WebView webView;
    public final ErrorInfo errorInfo;

    public RetryRunnable(NautilusApp app, String name, String requestUrl, WebView webView, ErrorInfo errorInfo) {
        this.app = app;
        this.name = name;
        this.requestUrl = requestUrl;
        this.webView = webView;
        this.errorInfo = errorInfo;
    }

    @Override
    public void run() {
        if (app.retryCount < app.maxRetries) {
            app.retryCount++;
            webView.loadUrl(requestUrl);
        } else {
            app.retryCount = 0;
            NautilusApp.postViewFailure(name, errorInfo, requestUrl);
        }
    }
}
