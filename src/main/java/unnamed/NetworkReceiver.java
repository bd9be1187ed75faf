/*
 * Receives connectivity broadcasts and asks the app to refresh its network state. It ignores the
 * intent's contents, and kind is stored but never read.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivavan.mobile.android.nautilus.NautilusApp;

/**
 * Connectivity broadcasts update the network state.
 */
public final class NetworkReceiver extends BroadcastReceiver {
    public final NautilusApp app;
    public final int kind;

    public NetworkReceiver(NautilusApp app, int kind) {
        this.app = app;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This passes the same false argument that NetworkCallback passes.
        app.updateNetworkState(false);
    }
}
