package unnamed;

import org.json.JSONObject;

/**
 * A message for the bifocal web view (dest "bifocal"), posted on the MessageBus.
 */
public final class BifocalMessage {
    public final JSONObject json;

    public BifocalMessage(JSONObject json) {
        this.json = json;
    }

    /**
     * The text handed to the web view.
     */
    public String getPayload() {
        return json.toString();
    }
}
