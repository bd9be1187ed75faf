/*
 * Turns each default-network event into the same network state refresh on the app. The three
 * events are available, lost and capabilities changed. They are not told apart here, and the
 * Network and capabilities arguments are never read.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.brivavan.mobile.android.nautilus.NautilusApp;

/**
 * Default network changes (API 28 and later) update the network state; updateNetworkState drops
 * reports that did not change.
 */
public final class NetworkCallback extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final NautilusApp app;

    public NetworkCallback(int kind, NautilusApp app) {
        this.kind = kind;
        this.app = app;
    }

    @Override
    public void onAvailable(Network network) {
        // Every callback passes false, and what that flag selects is decided inside
        // updateNetworkState.
        app.updateNetworkState(false);
    }

    @Override
    public void onLost(Network network) {
        app.updateNetworkState(false);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        app.updateNetworkState(false);
    }
}
