package unnamed;

import com.brivavan.mobile.android.nautilus.NautilusApp;

/**
 * Hands a message to a page on the main thread by calling its page function: kind 0 the bifocal
 * view, kind 1 the client view.
 */
public final class MessageRunnable implements Runnable {
    public final NautilusApp app;
    public final String payload;
    public final int kind;

    public MessageRunnable(NautilusApp app, String payload, int kind) {
        this.app = app;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void run() {
        UserAgentProvider webView = kind == 0 ? app.bifocalWebView : app.clientWebView;
        webView.evaluateJavascript(ClientBridge.PAGE_FUNCTION + "(" + payload + ")", null);
    }
}
