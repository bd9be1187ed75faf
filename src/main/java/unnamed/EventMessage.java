package unnamed;

import org.json.JSONObject;

/**
 * A message from a web view for the shell's screen (auth, bifocal, surface, ui, feedback,
 * platform, geolocation topics), posted on the MessageBus. Activity_Main runs it as
 * DispatchRunnable kind 0.
 */
public final class EventMessage {
    public final JSONObject json;

    public EventMessage(JSONObject json) {
        this.json = json;
    }
}
