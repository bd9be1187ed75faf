package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

/**
 * Ties an app-wide web view to the activity and progress view that show it now, and serves as its
 * WebViewClient. A main-frame load error goes to NautilusApp.recoverFromWebViewFailure, which shows
 * retrying.html and retries the request.
 */
public final class WebViewBinding extends WebViewClient {
    public final UserAgentProvider webView;
    public Activity activity;
    public View view;
    // Set by a main-frame error of the current load, so its onPageFinished is not a success.
    public boolean loadFailed;

    public WebViewBinding(UserAgentProvider webView) {
        this.webView = webView;
    }

    public String viewName() {
        return webView.bifocal ? "bifocal" : "client";
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        loadFailed = false;
        // A new client page is a new client environment, which has to report ready again.
        if (!webView.bifocal && url != null && !url.startsWith("data:")) {
            NautilusApp.instance.clientBridge.environmentReady = false;
            if (activity instanceof Activity_Main && ((Activity_Main) activity).webViewFragment != null) {
                ((Activity_Main) activity).webViewFragment.startEnvironmentCheck();
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (!loadFailed && url != null && !url.startsWith("data:")) {
            NautilusApp.instance.retryCount = 0;
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            loadFailed = true;
            ErrorInfo errorInfo = new ErrorInfo(0, String.valueOf(error.getDescription()), null);
            errorInfo.code = error.getErrorCode();
            NautilusApp.instance.recoverFromWebViewFailure(viewName(), view, errorInfo, request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (request.isForMainFrame()) {
            loadFailed = true;
            ErrorInfo errorInfo = new ErrorInfo(0, errorResponse.getReasonPhrase(), null);
            errorInfo.code = errorResponse.getStatusCode();
            NautilusApp.instance.recoverFromWebViewFailure(viewName(), view, errorInfo, request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Without an activity there is nobody to ask, so the load is refused.
        if (activity != null) {
            NautilusApp.instance.showSslErrorDialog(activity, view, handler, error);
        } else {
            handler.cancel();
        }
    }

    /**
     * The WebChromeClient: the load progress drives the progress bar, which hides at 100.
     */
    public WebChromeClient chromeClient() {
        return new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (WebViewBinding.this.view instanceof ProgressBar) {
                    ProgressBar progressBar = (ProgressBar) WebViewBinding.this.view;
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                }
            }
        };
    }
}
