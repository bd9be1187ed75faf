package unnamed;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * A content roster: a named, versioned list of files (entries) the client wants kept on disk, for
 * example the client itself (group "client") or a title's content. key is its row in table "r"
 * (null until saved); health is "valid", "invalid" or null. The entries list is also the lock
 * for changes to it.
 */
public class Roster {
    public String key;
    public String rosterId;
    public String version;
    public String group;
    public String health;
    public ArrayList<RosterEntry> entries = new ArrayList<>();

    /**
     * Fills id, version, group and the entries from a roster message:
     * {"id", "version", "group", "entries": [{"url", "size", "request": {"url", "method",
     * "headers", "body"}}]}.
     */
    public void load(JSONObject json) {
        rosterId = json.optString("id", null);
        version = json.optString("version", null);
        group = json.optString("group", null);
        ArrayList<RosterEntry> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("entries");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject entryJson = array.optJSONObject(i);
                if (entryJson != null) {
                    RosterEntry entry = new RosterEntry();
                    entry.load(entryJson);
                    list.add(entry);
                }
            }
        }
        entries = list;
    }

    /** True when every entry is downloaded. */
    public boolean isComplete() {
        synchronized (entries) {
            for (RosterEntry entry : entries) {
                if (entry.getState() != 3) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Stops the roster's downloads, removes its entries with their files, then its own row. */
    public void wipe(NautilusApp app) {
        ErrorInfo state = (ErrorInfo) app.workerStore.store;
        synchronized (state) {
            state.entries.put(key, Boolean.TRUE);
        }
        synchronized (entries) {
            for (RosterEntry entry : entries) {
                entry.remove(app);
            }
        }
        if (key != null) {
            app.bankStore.deleteRoster(key);
            // Removed only when empty.
            new File(app.clientState.getResponsesDir(), key).delete();
        }
    }

    public JSONObject toJson(boolean withEntries) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", rosterId);
            json.put("version", version);
            json.put("group", group);
            json.put("health", health);
            json.put("complete", isComplete());
            if (withEntries) {
                JSONArray array = new JSONArray();
                synchronized (entries) {
                    for (RosterEntry entry : entries) {
                        array.put(entry.toJson());
                    }
                }
                json.put("entries", array);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
