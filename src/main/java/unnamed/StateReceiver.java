/*
 * Reacts to system broadcasts for the app, the kind fixed at construction choosing between a
 * network-state update and a power-save report.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.brivavan.mobile.android.nautilus.NautilusApp;

/**
 * kind 0: connectivity and device idle changes (before API 28) update the network state.
 * kind 1: power save mode changes.
 */
public final class StateReceiver extends BroadcastReceiver {
    public final NautilusApp app;
    public final int kind;

    public StateReceiver(NautilusApp app, int kind) {
        this.app = app;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any kind other than 0 takes the power-save branch.
        if (kind == 0) {
            app.updateNetworkState(false);
        } else {
            PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            DiagnosticLog.log(3, 0, "DEVICE", "Power save mode: " + powerManager.isPowerSaveMode());
            // The current power save mode is logged first, then the traits are sent with all-null
            // arguments, the same call SettingsObserver makes.
            app.clientBridge.sendPlatformTraits(null, null, null);
        }
    }
}
