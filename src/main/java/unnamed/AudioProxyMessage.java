package unnamed;

import org.json.JSONObject;

/**
 * An "audioproxy:*" message from a web view to the media service, posted on the MessageBus.
 */
public final class AudioProxyMessage {
    public final JSONObject json;

    public AudioProxyMessage(JSONObject json) {
        this.json = json;
    }
}
