package unnamed;

import org.json.JSONObject;

/**
 * A message for the client web view (dest "client"), posted on the MessageBus.
 */
public final class ClientMessage {
    public final JSONObject json;

    public ClientMessage(JSONObject json) {
        this.json = json;
    }

    /**
     * The text handed to the web view.
     */
    public String getPayload() {
        return json.toString();
    }
}
