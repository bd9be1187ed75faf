package unnamed;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

/**
 * "platform:referrer" with "install": reads the install referrer from Play and reports it with
 * the session referrer (null when the session one was not asked for). Without a connection the
 * install referrer is reported as null.
 */
public final class ReferrerListener implements InstallReferrerStateListener {
    public final Activity_Main activity;
    public final InstallReferrerClient client;
    public final String sessionReferrer;

    public ReferrerListener(Activity_Main activity, InstallReferrerClient client, String sessionReferrer) {
        this.activity = activity;
        this.client = client;
        this.sessionReferrer = sessionReferrer;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        String install = null;
        try {
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                install = client.getInstallReferrer().getInstallReferrer();
            }
        } catch (Throwable ex) {
            DiagnosticLog.logError(5016, ex);
        }
        Activity_Main.sendReferrer(install, sessionReferrer);
        client.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // The referrer is read once in onInstallReferrerSetupFinished; nothing waits for a reconnect.
    }
}
