package unnamed;

import androidx.lifecycle.Observer;

import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity_Main's bus observer while it is started: kind 0 takes EventMessage and runs it on the
 * UI thread as DispatchRunnable kind 0; kind 1 takes NavMessage and passes it on to the client.
 */
public final class MainBusObserver implements Observer<Object> {
    public final Activity_Main activity;
    public final int kind;

    public MainBusObserver(Activity_Main activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object message) {
        if (kind == 0) {
            activity.runOnUiThread(new DispatchRunnable(0, activity, (EventMessage) message));
        } else {
            // A "nav:*" message from a page is a navigation for the client view, sent as the
            // activity sends its own (ClientBridge.sendNavigation): held until the client
            // environment is ready.
            final JSONObject json = ((NavMessage) message).json;
            try {
                json.put("dest", "client");
            } catch (JSONException ignored) {
            }
            final ClientBridge bridge = activity.app.clientBridge;
            if (bridge.environmentReady) {
                ClientBridge.send(json);
            } else {
                bridge.pendingReadyMessage = json;
            }
        }
    }
}
