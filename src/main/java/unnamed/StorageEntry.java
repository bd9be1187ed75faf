package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The stored keys and values of one bank (table "b"). bankName is the bank's scope, for example
 * "shell" or the product name; values maps each key to its value, which may be null.
 */
public class StorageEntry {
    public String bankName;
    public HashMap<String, String> values;

    public StorageEntry() {
        values = new HashMap<>();
    }

    /** The values as one JSON object, key to value; a null value becomes JSON null. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> value : values.entrySet()) {
            json.put(value.getKey(), value.getValue() != null ? value.getValue() : JSONObject.NULL);
        }
        return json;
    }
}
