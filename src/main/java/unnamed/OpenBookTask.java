package unnamed;

import com.brivavan.mobile.android.nautilus.NautilusApp;

/**
 * Main-thread part of "bifocal:view:open". kind 2 loads the book's url into the bifocal view,
 * unless the view shows it already or no url was given.
 */
public final class OpenBookTask implements Runnable {
    public final int kind;
    public final NautilusApp app;
    public final String url;

    public OpenBookTask(int kind, NautilusApp app, String url) {
        this.kind = kind;
        this.app = app;
        this.url = url;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                UserAgentProvider view = app.bifocalWebView;
                if (view != null && !url.isEmpty() && !url.equals(view.getUrl())) {
                    DiagnosticLog.log(2, 0, "BIFOCAL-4690", "open bifocal url: " + url);
                    view.loadUrl(url);
                }
                return;
        }
    }
}
