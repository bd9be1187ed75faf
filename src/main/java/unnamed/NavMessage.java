package unnamed;

import org.json.JSONObject;

/**
 * A "nav:*" message from the web client, posted on the message bus.
 */
public final class NavMessage {
    public final JSONObject json;

    public NavMessage(JSONObject json) {
        this.json = json;
    }
}
