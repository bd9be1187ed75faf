package unnamed;

import android.util.Log;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.ui.Fragment_WebView;

/**
 * The client environment check, run 35 s after the client view was set up or reloaded: if the
 * client has neither reported "environment:ready" nor halted, the troubleshooting page replaces it.
 */
public final class DelayedCheck implements Runnable {
    public final int kind;
    public final Fragment_WebView fragment;

    public DelayedCheck(int kind, Fragment_WebView fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        ClientBridge bridge = NautilusApp.instance.clientBridge;
        if (!bridge.environmentReady && !bridge.halted && fragment.webView != null) {
            DiagnosticLog.log(Log.WARN, 0, "CLIENT-ENV", "client environment not ready; troubleshooting displayed");
            NautilusApp.loadAssetPage(fragment.webView, "troubleshooting.html");
        }
    }
}
