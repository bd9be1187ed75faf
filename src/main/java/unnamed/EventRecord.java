/*
 * Builds the client message that reports how one roster entry's download turned out. toJson copies
 * the roster's id, version and group and the entry's url into a "roster:entry:response" message
 * for the client, together with the status code, status message and content length. roster and
 * entry must be set before toJson is called, because it reads their fields directly.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kind 18: the status of one roster entry's download (its HTTP status, or a failure), sent to the
 * client as "roster:entry:response".
 */
public class EventRecord {
    public final int kind;
    public Roster roster;
    public RosterEntry entry;
    public int statusCode;
    public String statusMessage;
    public long contentLength;

    public EventRecord(int kind, boolean unused) {
        this.kind = kind;
    }

    public JSONObject toJson() {
        JSONObject message = new JSONObject();
        try {
            message.put("name", "roster:entry:response");
            message.put("dest", "client");
            JSONObject rosterJson = new JSONObject();
            rosterJson.put("id", roster.rosterId);
            rosterJson.put("version", roster.version);
            rosterJson.put("group", roster.group);
            message.put("roster", rosterJson);
            JSONObject entryJson = new JSONObject();
            entryJson.put("url", entry.url);
            entryJson.put("statusCode", statusCode);
            entryJson.put("statusMessage", statusMessage);
            entryJson.put("contentLength", contentLength);
            message.put("entry", entryJson);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers of toJson need not
            // handle it.
            throw new IllegalStateException(e);
        }
        return message;
    }
}
