package unnamed;

import org.json.JSONObject;

/**
 * A listening position in an open book: the spine item, the offset in it (ms) and when it was
 * taken. It is kept in the bank named id under the key "possession:position".
 */
public final class PossessionPosition {
    public final String id;
    public final int spineIndex;
    public final long offset;
    public final long updatedAt;

    public PossessionPosition(String id, int spineIndex, long offset, long updatedAt) {
        this.id = id;
        this.spineIndex = spineIndex;
        this.offset = offset;
        this.updatedAt = updatedAt;
    }

    public PossessionPosition(String id, JSONObject json) {
        this(id, json.optInt("spineIndex"), json.optLong("offset"), json.optLong("updatedAt"));
    }

    /**
     * withTime adds updatedAt, which the stored form needs to compare positions.
     */
    public final JSONObject toJson(boolean withTime) {
        JSONObject json = new JSONObject();
        try {
            json.put("spineIndex", spineIndex);
            json.put("offset", offset);
            if (withTime) {
                json.put("updatedAt", updatedAt);
            }
        } catch (Throwable e) {
            DiagnosticLog.logError(2016, e);
        }
        return json;
    }

    public final String describe(boolean withTime) {
        return toJson(withTime).toString();
    }
}
