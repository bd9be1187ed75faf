package unnamed;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One file of a roster: where to fetch it (requestUrl, method, headers, body) and, once fetched,
 * the response (statusCode, statusMessage, contentType, contentLength) and the file it is kept in:
 * Responses/<rosterKey>/<responseName>.1, written through <responseName>.tmp. id is its row in
 * table "rv" (0 until saved) and the key of its download in the worker store.
 */
public class RosterEntry {
    public int id;
    public String rosterKey;
    public String url;
    public String requestUrl;
    public String method;
    public Map<String, List<String>> headers;
    public String body;
    public Integer expectedSize = 0;
    public int statusCode;
    public String statusMessage;
    public String contentType;
    public long contentLength;
    public Object content;
    public String responseName;
    public File file;
    public File tempFile;
    public boolean active;

    /** Reads one entry of a roster message (see Roster.load). */
    public void load(JSONObject json) {
        url = json.optString("url", null);
        expectedSize = json.optInt("size", 0);
        JSONObject request = json.optJSONObject("request");
        requestUrl = url;
        if (request != null) {
            requestUrl = request.optString("url", url);
            method = request.optString("method", null);
            body = request.optString("body", null);
            headers = readHeaders(request.optJSONObject("headers"));
        }
    }

    /** A header's value may be one string or an array of strings. */
    public static Map<String, List<String>> readHeaders(JSONObject json) {
        if (json == null) {
            return null;
        }
        Map<String, List<String>> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            ArrayList<String> values = new ArrayList<>();
            JSONArray array = json.optJSONArray(name);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.optString(i));
                }
            } else {
                values.add(json.optString(name));
            }
            map.put(name, values);
        }
        return map;
    }

    /** 1 = still to download, 2 = failed, 3 = downloaded. */
    public int getState() {
        if (prepare()) {
            return 3;
        }
        return isFailed() ? 2 : 1;
    }

    /** An error status other than 410 (gone), which counts as finished. */
    public boolean isFailed() {
        return statusCode >= 400 && statusCode != 410;
    }

    public File directory() {
        return new File(NautilusApp.instance.clientState.getResponsesDir(), rosterKey);
    }

    /** Sets file from the response name; true when that file is on disk. */
    public boolean prepare() {
        if (responseName == null || rosterKey == null) {
            file = null;
            return false;
        }
        file = new File(directory(), responseName + ".1");
        return file.exists();
    }

    /**
     * Sets tempFile, naming the response first if it has no name yet, and makes the roster's
     * directory, where the response file goes too (a 410 creates it empty there).
     */
    public void prepareTempFile() {
        if (responseName == null) {
            responseName = UUID.randomUUID().toString();
        }
        directory().mkdirs();
        tempFile = new File(directory(), responseName + ".tmp");
    }

    /** The bytes already in the temp file, where a resumed download goes on. */
    public long resumeOffset() {
        return tempFile != null && tempFile.exists() ? tempFile.length() : 0L;
    }

    public void applyResponse(HttpURLConnection connection) throws IOException {
        statusCode = connection.getResponseCode();
        statusMessage = connection.getResponseMessage();
        contentType = connection.getContentType();
        contentLength = connection.getContentLengthLong();
    }

    public OutputStream openOutput(File target, boolean append) throws IOException {
        return new FileOutputStream(target, append);
    }

    /** Cancels its download, deletes its files and its row. */
    public void remove(NautilusApp app) {
        ((ErrorInfo) app.workerStore.store).release(id);
        active = false;
        if (prepare()) {
            file.delete();
        }
        if (responseName != null && rosterKey != null) {
            new File(directory(), responseName + ".tmp").delete();
        }
        app.bankStore.deleteEntry(id);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            json.put("statusCode", statusCode);
            json.put("statusMessage", statusMessage);
            json.put("contentType", contentType);
            json.put("contentLength", contentLength);
            json.put("downloaded", getState() == 3);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
