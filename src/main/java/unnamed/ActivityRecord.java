package unnamed;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

/**
 * One "dervish" activity of the web client: a JSON record that the activity queue sends to the
 * record's url and keeps until the server has taken it.
 */
public final class ActivityRecord {
    public final JSONObject json;
    public String id;
    public int attempts;

    public ActivityRecord(JSONObject json) {
        this.json = json;
        this.id = json.optString("id", null);
    }

    /**
     * Drops the bridge's routing keys, which are not part of the record, and gives a record
     * without an id a new one.
     */
    public final void normalize() {
        json.remove("name");
        json.remove("dest");
        json.remove("source");
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            try {
                json.put("id", id);
            } catch (Throwable e) {
                DiagnosticLog.logError(2017, e);
            }
        }
    }

    public final String getId() {
        return id;
    }

    /**
     * The other record's values replace this record's values under the same keys.
     */
    public final void merge(ActivityRecord other) {
        Iterator<String> keys = other.json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                json.put(key, other.json.opt(key));
            } catch (Throwable e) {
                DiagnosticLog.logError(2017, e);
            }
        }
        id = other.id;
    }
}
