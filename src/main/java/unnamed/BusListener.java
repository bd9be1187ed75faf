/*
 * Passes each message the bus delivers on to NautilusApp, choosing the handler by the kind fixed
 * at construction.
 */
package unnamed;

import androidx.lifecycle.Observer;

import com.brivavan.mobile.android.nautilus.NautilusApp;

/**
 * NautilusApp's bus listener: kind 0 takes BifocalMessage, kind 1 takes ClientMessage.
 */
public final class BusListener implements Observer<Object> {
    public final NautilusApp app;
    public final int kind;

    public BusListener(NautilusApp app, int kind) {
        this.app = app;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object message) {
        // Any kind other than 0 takes the client path, so a message of the other type fails its
        // cast with a ClassCastException.
        if (kind == 0) {
            app.onBifocalMessage((BifocalMessage) message);
        } else {
            app.onClientMessage((ClientMessage) message);
        }
    }
}
