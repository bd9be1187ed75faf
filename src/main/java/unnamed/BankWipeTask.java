package unnamed;

import com.brivavan.mobile.android.nautilus.NautilusApp;

/**
 * Main-thread part of "bank:wipe:all": the client view reloads, so that it no longer works from
 * the wiped bank. clearCache also drops the view's cached files.
 */
public final class BankWipeTask implements Runnable {
    public final NautilusApp app;
    public final boolean clearCache;

    public BankWipeTask(NautilusApp app, boolean clearCache) {
        this.app = app;
        this.clearCache = clearCache;
    }

    @Override
    public final void run() {
        UserAgentProvider view = app.clientWebView;
        if (view == null) {
            return;
        }
        if (clearCache) {
            view.clearCache(true);
        }
        view.reload();
    }
}
