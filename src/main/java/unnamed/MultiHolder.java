/*
 * Holds four untyped fields whose meaning depends on the role a caller gives the instance, plus
 * the roster bookkeeping that uses them. In the message role (kind 1), id holds a whole message
 * JSONObject, info its "notification" object and tags its "supplement" object. In the roster role,
 * tags holds the NautilusApp, info a list of lowercase group names whose roster events get logged,
 * and id caches the responses directory. Roster methods read and save rosters and entries through
 * app.bankStore and queue downloads through workerStore. They report to the client with JSON
 * messages carrying a "name" and "dest":"client", sent through MessageBus or ClientBridge. Because
 * both roles cast the same fields, an instance must be set up for one role before its methods are
 * called.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;

import com.google.firebase.messaging.FirebaseMessaging;
import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MultiHolder
{
    /**
     * Selects behaviour in the two-argument constructor and in toString; 1 is the only value the
     * code here gives a meaning.
     */
    public int kind;
    /**
     * In the message role this is the full message JSONObject that toString prints; in the roster
     * role getResponsesDir caches its File here, and getStoragePath reads it back.
     */
    public Object id;
    /**
     * Either the "notification" object read by getId, or an ArrayList<String> of lowercase group
     * names that the roster methods check before logging.
     */
    public Object info;
    /**
     * Either the "supplement" JSONObject of a message, or the NautilusApp that every roster method
     * casts it to.
     */
    public Object tags;

    /**
     * Leaves id, info and tags null, so the caller must assign them before calling any method that
     * casts them.
     */
    public MultiHolder(int kind)
    {
        this.kind = kind;
    }

    /**
     * Only kind 1 parses externalId; any other kind stores the kind and leaves the other fields
     * null.
     */
    public MultiHolder(int kind, String externalId)
    {
        this.kind = kind;

        switch (kind)
        {
            case 1:
                JSONObject json;
                try
                {
                    json = new JSONObject(externalId);
                }
                catch (JSONException e)
                {
                    // rethrowUnchecked never returns normally; writing it as a throw ends this
                    // branch, so json counts as assigned below. The original JSONException reaches
                    // the caller unwrapped.
                    throw rethrowUnchecked(e);
                }
                // Without a "notification" key all three fields stay null, so toString returns
                // null and getId returns null.
                if (json.has("notification"))
                {
                    this.id = json;
                    this.info = json.optJSONObject("notification");
                    // A missing "supplement" yields an empty object. A "supplement" that is
                    // present but not an object makes optJSONObject return null.
                    this.tags = json.has("supplement") ? json.optJSONObject("supplement") : new JSONObject();
                }

                break;
        }
    }

    /**
     * Same setup as the kind-1 branch of the String constructor, but for JSON the caller has
     * already parsed.
     */
    public MultiHolder(JSONObject messageJSON)
    {
        kind = 1;

        if (messageJSON.has("notification"))
        {
            id = messageJSON;
            info = messageJSON.optJSONObject("notification");
            tags = messageJSON.has("supplement") ? messageJSON.optJSONObject("supplement") : new JSONObject();
        }
    }

    /**
     * Builds a "roster:entry:progress" message, for example {name, dest:"client", roster:{id,
     * version, group}, entry:{url}, progress:0.5}, and posts it. A progress of zero, a negative
     * value or NaN fails the check, so nothing is sent.
     */
    public static void postProgress(Roster roster, RosterEntry entry, float progress)
    {
        if (progress > 0.0F)
        {
            try
            {
                JSONObject message = new JSONObject();
                message.accumulate("name", "roster:entry:progress");
                message.accumulate("dest", "client");
                JSONObject rosterJson = new JSONObject();
                rosterJson.accumulate("id", roster.rosterId);
                rosterJson.accumulate("version", roster.version);
                rosterJson.accumulate("group", roster.group);
                message.accumulate("roster", rosterJson);
                JSONObject entryJson = new JSONObject();
                entryJson.accumulate("url", entry.url);
                message.accumulate("entry", entryJson);
                message.accumulate("progress", progress);
                MessageBus.instance.post(new ClientMessage(message));
            }
            catch (Throwable e)
            {
                // Every failure, including one from MessageBus.post, is logged with 4008 and not
                // rethrown. Positive infinity passes the check above, but Android's JSONObject
                // rejects non-finite numbers, so it ends here.
                DiagnosticLog.logError(4008, e);
            }
        }
    }

    /**
     * Returns a one-line summary of the "client" rosters, for example "Client(s) found | A;
     * version: 2; health: valid; isComplete: true" with one " | " part per roster. Any exception,
     * including a failed cast of tags, yields "".
     */
    public String describeClients()
    {
        NautilusApp app = (NautilusApp) tags;

        StringBuilder sb = new StringBuilder();

        try
        {
            ArrayList<Roster> clientRosters = app.bankStore.findAll("client");
            if (clientRosters.isEmpty())
            {
                return "Client roster not found";
            }
            else
            {
                sb.append("Client(s) found");
                for (Roster roster : clientRosters)
                {
                    sb.append(" | ").append(roster.rosterId).append("; version: ").append(roster.version).append("; health: ").append(roster.health).append("; isComplete: ").append(roster.isComplete());
                }
            }
        }
        catch (Throwable ignore)
        {
            return "";
        }

        return sb.toString();
    }

    /**
     * T is inferred as an unchecked type at each call site, so a checked exception passes through
     * without being declared. The RuntimeException return type only lets callers write "throw
     * rethrowUnchecked(e)".
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Turns a header map such as {"Content-Type":["application/json"]} into
     * {"Content-Type":["application/json"]}. Null keys are skipped; HttpURLConnection files its
     * status line under null. Keys must be Strings and values non-null Lists of Strings, or the
     * casts and the loop throw.
     */
    public static JSONObject mapToJson(Map map)
            throws JSONException {
        JSONObject headers = new JSONObject();

        // Iterates over a snapshot array of the keys rather than the live key set.
        for (Object key : map.keySet().toArray())
        {
            String header = (String) key;
            if (header != null)
            {
                JSONArray values = new JSONArray();

                List<String> list = (List<String>) map.get(header);
                for (String value : list)
                {
                    values.put(value);
                }
                headers.put(header, values);
            }
        }
        return headers;
    }

    /**
     * filterStatusEntry stays null when the notification has no "url" or the request fails before
     * it is built. ClientBridge.send then drops that null.
     */
    public void fetchResponse(JSONObject rosterNotification)
    {
        JSONObject filterStatusEntry = null;
        if (rosterNotification.has("url"))
        {
            HttpURLConnection connection = null;
            String url = null;
            InputStream inputStream = null;
            BufferedReader reader = null;
            int status;

            try
            {
                url = rosterNotification.getString("url");
                connection = (HttpURLConnection) new URL(url).openConnection();
                // The body is read only for status 200. Any other status still produces a
                // "roster:response" with its status and headers, but without "rosters".
                connection.connect();
                status = connection.getResponseCode();

                String responseString = null;

                if (status == 200)
                {
                    StringBuilder sb = new StringBuilder();
                    inputStream = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String nextString;
                    // readLine drops line terminators, so a multi-line body is joined into one
                    // string before it is parsed as JSON.
                    while ((nextString = reader.readLine()) != null)
                    {
                        sb.append(nextString);
                    }
                    responseString = sb.toString();
                }

                // Assigned before the body is parsed. A malformed body therefore lands in the
                // catch after this point, and the entry is still sent with its status and headers
                // but without "rosters".
                filterStatusEntry = new JSONObject();
                filterStatusEntry.accumulate("name", "roster:response");
                filterStatusEntry.accumulate("dest", "client");
                filterStatusEntry.accumulate("url", url);

                JSONObject response = new JSONObject();
                response.accumulate("status", status);

                JSONObject headers = null;
                final Map<String, List<String>> headerFields = connection.getHeaderFields();
                if (headerFields != null && headerFields.size() > 0)
                {
                    headers = mapToJson(headerFields);
                }

                if (headers != null)
                {
                    response.accumulate("headers", headers);
                }

                filterStatusEntry.accumulate("response", response);

                if (responseString != null && responseString.length() > 0)
                {
                    // nextValue only determines the top-level type; the body is then parsed again
                    // into a real array or object. A top-level string or number adds no "rosters"
                    // key.
                    Object parsedJson = new JSONTokener(responseString).nextValue();
                    if (parsedJson instanceof JSONArray)
                    {
                        filterStatusEntry.accumulate("rosters", new JSONArray(responseString));
                    }
                    else if (parsedJson instanceof JSONObject)
                    {
                        filterStatusEntry.accumulate("rosters", new JSONObject(responseString));
                    }
                }
            }
            catch (Throwable e)
            {
                DiagnosticLog.logError(4007, e);
            }
            finally
            {
                // Closing the reader also closes the wrapped inputStream, so the stream is not
                // closed on its own. The connection is disconnected on both the success and the
                // failure path.
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (Exception ignore) {}
                }
                IoUtils.disconnect(connection);
            }
        }
        ClientBridge.send(filterStatusEntry);
    }

    /**
     * Runs two phases. First, under the bankStore lock, one SQL update sets column "h" to
     * "invalid" on every row of table "r", ignoring any failure. Then, after the lock is released,
     * it wipes each roster that getRosters(null, null, TRUE) returns.
     */
    public void wipeAll(String source)
    {
        if (source != null)
            DiagnosticLog.log(3, 22, "ROSTER", "Wipe rosters; source: ".concat(source));

        BankStore database = ((NautilusApp) tags).bankStore;

        synchronized (database)
        {
            try
            {
                database.open();
                ContentValues contentValues = new ContentValues();
                // The update passes null as the where clause and null as its arguments, so it
                // applies to every row of "r", not just to one roster.
                contentValues.put("h", "invalid");
                ((SQLiteDatabase) database.owner).update("r", contentValues, null, null);
            }
            catch (Throwable ignore) {}
        }

        ArrayList<Roster> rosters = ((NautilusApp) tags).bankStore.getRosters(null, null, Boolean.TRUE);
        for (final Roster roster : rosters)
        {
            roster.wipe((NautilusApp) tags);
        }
    }

    /**
     * Wipes every stored roster that matches object.roster.id and version. It logs the wipe only
     * for groups found in the info list. If "roster" is missing, getJSONObject throws and nothing
     * happens.
     */
    public void wipeRosters(final JSONObject object)
    {
        final ArrayList<String> LOG_WIPE_CLIENTS = ((ArrayList<String>) info);
        final NautilusApp app = (NautilusApp) tags;

        try
        {
            final JSONObject roster = object.getJSONObject("roster");
            final String id = roster.optString("id");
            String version = roster.optString("version");
            // This group is read from the top level of object, not from the nested roster, and is
            // used only in the not-found log branch.
            String group = object.optString("group");
            ArrayList<Roster> rosters = app.bankStore.getRosters(id, version, Boolean.TRUE);
            if (rosters.size() > 0)
            {
                for (final Roster r : rosters)
                {
                    try
                    {
                        // Group names are lowercased with Locale.US before lookup, so the info
                        // list must hold lowercase names: a stored group "Client" matches
                        // "client".
                        if (r.group != null && LOG_WIPE_CLIENTS.contains(r.group.toLowerCase(Locale.US)))
                        {
                            final String rosterId = r.rosterId;
                            final String rosterVersion = r.version;
                            final String rosterHealth = r.health;
                            final String who = object.optString("source", "");

                            try
                            {
                                DiagnosticLog.log(3, 20, "ROSTER", "Wipe " + rosterId + "; version: " + rosterVersion + "; health: " + rosterHealth + "; source: " + who);
                            }
                            catch (Throwable ignore) {}
                        }
                    }
                    catch (Throwable ignore) {}

                    // Sits outside both inner try blocks, so a failure while logging never stops
                    // the wipe of that roster.
                    r.wipe(app);
                }
            }
            else if (LOG_WIPE_CLIENTS.contains(group.toLowerCase(Locale.US)))
            {
                final String who = object.optString("source", "");
                DiagnosticLog.log(3, 20, "ROSTER", "Wipe " + id + "; version: " + version + "; health: not found; source: " + who + ";");
            }

        }
        catch (Throwable ignore) {}
    }

    public void removeStaleResponses()
    {
        NautilusApp app = (NautilusApp) tags;
        try
        {
            for (File dir : app.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS))
            {
                File responsesDir = new File(dir, "Responses");
                if (responsesDir.exists())
                {
                    File[] children = responsesDir.listFiles();
                    if (children != null)
                    {
                        for (File child : children)
                        {
                            try
                            {
                                if (child.isDirectory())
                                {
                                    File[] files = child.listFiles();
                                    if (files != null)
                                    {
                                        for (File file : files)
                                        {
                                            String name = file.getName();
                                            if (name.contains("."))
                                            {
                                                name = name.substring(0, name.lastIndexOf("."));
                                            }
                                            // Delete response files no longer referenced by any entry
                                            if (app.bankStore.findByResponseName(name) == null)
                                            {
                                                file.delete();
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Throwable e)
                            {
                                // A failure inside one subdirectory is logged with 4011 and the
                                // loop moves on to the next child.
                                DiagnosticLog.logError(4011, e);
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            DiagnosticLog.logError(4011, e);
        }
    }

    /**
     * Returns the cached directory in id, or picks one on the first call. A check run on every
     * call falls back to internal files/Responses when the chosen directory does not exist.
     */
    public File getResponsesDir()
    {
        NautilusApp app = (NautilusApp) tags;

        if ((File) id == null)
        {
            final File[] extDirs = app.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
            if(extDirs != null)
            {
                // Index 0 of getExternalFilesDirs is the primary external storage, so walking from
                // the end tries any secondary volume first. The first writable volume whose
                // Responses directory exists or can be created wins.
                for (int i = extDirs.length - 1; i >= 0; i--)
                {
                    final File extDir = extDirs[i];
                    if(extDir != null)
                    {
                        if(extDir.canWrite())
                        {
                            // id is assigned before mkdirs succeeds. If no volume works, id is
                            // left pointing at a missing directory, which triggers the 4018 log
                            // and the fallback below.
                            this.id = new File(extDir, "Responses");
                            if(((File) id).exists() || ((File) id).mkdirs())
                            {
                                break;
                            }
                        }
                        else
                        {
                            try
                            {
                                DiagnosticLog.log(5, 4017, "ROSTER", "Unwritable storage path detected: " + sanitizePath(extDir.getPath()));
                            }
                            catch (Throwable ignore) {}
                        }
                    }
                }
            }
        }

        // A directory cached earlier is also checked again here. If it has since been deleted, the
        // method switches to internal storage instead of scanning the external volumes again.
        if ((File) id == null || !((File) id).exists())
        {
            try
            {
                if ((File) id != null && !((File) id).exists())
                {
                    DiagnosticLog.log(4, 4018, "ROSTER", "storage path does not exist: " + getStoragePath());
                }
            }
            catch (Throwable e)
            {
                DiagnosticLog.logError(4020, e);
            }

            // The result of mkdirs is not checked, so the returned File may still not exist.
            this.id = new File(app.getFilesDir(), "Responses");
            if (!((File) id).exists())
            {
                ((File) id).mkdirs();
            }
        }

        return (File) id;
    }

    /**
     * Returns "" until getResponsesDir has stored a File in id; otherwise returns the shortened
     * form of its path.
     */
    public String getStoragePath()
    {
        if ((File) id != null)
        {
            return sanitizePath(((File) id).getPath());
        }
        return "";
    }

    // Keeps only the leading path segments, stopping before "Android" or any segment containing a dot
    public static String sanitizePath(String path)
    {
        // The counter allows at most four segments, and the empty segment before a leading "/"
        // counts as one. "/storage/emulated/0/Android/data" stops at the limit and gives
        // "/storage/emulated/0/". "/mnt/media.x/y" stops at the dotted segment and gives "/mnt/".
        if (path == null)
        {
            return "";
        }

        int numDelimiters = 0;
        int startIndex = 0;

        while (numDelimiters < 4 && startIndex < path.length())
        {
            int nextIndex = path.indexOf('/', startIndex);
            String dir;

            if (nextIndex == -1)
            {
                dir = path.substring(startIndex);
            }
            else
            {
                dir = path.substring(startIndex, nextIndex);
            }

            if (dir.equals("Android") || dir.contains("."))
            {
                break;
            }

            // When the last segment has no slash after it, the whole path is kept: "a/b" returns
            // "a/b".
            if (nextIndex == -1)
            {
                startIndex = path.length();
                break;
            }

            startIndex = nextIndex + 1;
            numDelimiters++;
        }

        return path.substring(0, startIndex);
    }

    /**
     * Reads "id" from the notification object in info. It is null when there is no notification or
     * the value is JSON null. optString turns a non-string value into text, so 5 becomes "5".
     */
    public String getId()
    {
        JSONObject json = (JSONObject) info;

        if (json == null || json.isNull("id"))
        {
            return null;
        }

        return json.optString("id");
    }

    @Override
    public String toString()
    {
        // For kind 1 this prints the whole message JSON, and it returns null when the constructor
        // found no "notification". Every other kind uses Object's default form.
        switch (this.kind)
        {
            case 1:
            {
                JSONObject message = (JSONObject) this.id;
                return message == null ? null : message.toString();
            }
            default:
                return super.toString();
        }
    }

    /**
     * Works in two phases. Under the bankStore lock it collects the "i" values of rows in table
     * "rv" whose "pri" is NULL; if the database is not open the list stays empty. Then, with a
     * fresh lock per id, it reloads each entry and removes it, skipping ids that have vanished in
     * the meantime.
     */
    public void removeOrphanedEntries()
    {
        ArrayList orphans;
        BankStore database = ((NautilusApp) tags).bankStore;
        synchronized (database) {
            orphans = new ArrayList();
            Cursor query = null;
            try {
                database.open();
                String[] columns = {"i", "ri", "pri"};
                if (((SQLiteDatabase) database.owner).isOpen()) {
                    query = ((SQLiteDatabase) database.owner).query("rv", columns, "pri IS NULL", null, null, null, null);
                } else {
                    query = null;
                }
                if (query != null && query.moveToFirst()) {
                    do {
                        orphans.add(Integer.valueOf(query.getInt(query.getColumnIndexOrThrow("i"))));
                    } while (query.moveToNext());
                }
            } catch (Throwable unused) {
            }
            // Runs after the catch, so the cursor is released whether or not the query or the row
            // loop threw.
            BankStore.closeCursor(query);
        }
        // With zero orphans the message is built but not logged, and no removal runs.
        String message = orphans.size() + " orphaned entries found";
        if (orphans.size() > 0) {
            DiagnosticLog.log(4, 4015, "ROSTER", message);
            for (int i = 0; i < orphans.size(); i++) {
                BankStore entryStore = ((NautilusApp) tags).bankStore;
                int entryId = ((Integer) orphans.get(i)).intValue();
                RosterEntry entry;
                synchronized (entryStore) {
                    Cursor cursor = null;
                    try {
                        // A lookup failure is logged with 6010 and leaves entry null, so only that
                        // id is skipped.
                        cursor = entryStore.queryEntries("i=?", new String[]{String.valueOf(entryId)});
                        entry = cursor != null && cursor.moveToFirst() ? BankStore.readEntry(cursor) : null;
                    } catch (Throwable error) {
                        entry = null;
                        DiagnosticLog.logError(6010, error);
                    } finally {
                        BankStore.closeCursor(cursor);
                    }
                }
                if (entry != null) {
                    entry.remove((NautilusApp) tags);
                }
            }
        }
    }

    /**
     * Looks among the rosters with json's id for one whose version equals json's version exactly;
     * the "" default matches only a stored "" version. On a match it sets health to "valid", saves
     * the roster and returns "roster:finalize" with found.toJson(false).
     */
    public JSONObject finalizeRoster(JSONObject json)
    {
        ArrayList<String> LOG_WIPE_CLIENTS = (ArrayList<String>) info;
        NautilusApp app = (NautilusApp) tags;
        JSONObject result = new JSONObject();
        try
        {
            final String id = json.optString("id", "");
            final String version = json.optString("version", "");
            final String group = json.optString("group", "");
            Roster found = null;
            ArrayList<Roster> candidates = app.bankStore.getRosters(id, null, Boolean.TRUE);
            for (Roster candidate : candidates)
            {
                if (candidate.version != null && candidate.version.equals(version))
                {
                    found = candidate;
                    break;
                }
            }
            if (found != null)
            {
                found.health = "valid";
                app.bankStore.saveRoster(found);
                result.accumulate("name", "roster:finalize");
                result.accumulate("dest", "client");
                result.accumulate("roster", found.toJson(false));

                try
                {
                    // A null group throws here; the inner catch swallows it, so only the log is
                    // skipped and the finalize result is unaffected.
                    if (LOG_WIPE_CLIENTS.contains(found.group.toLowerCase(Locale.US)))
                    {
                        DiagnosticLog.log(3, 26, "ROSTER", "Finalize " + id + "; version: " + version + "; complete: " + found.isComplete());
                    }
                }
                catch (Throwable ignore) {}
            }
            else
            {
                // When no roster matches, the client gets "roster:error". Any failure is logged
                // with 4013, and whatever was accumulated so far is returned.
                result.accumulate("name", "roster:error");
                result.accumulate("dest", "client");

                try
                {
                    if (LOG_WIPE_CLIENTS.contains(group.toLowerCase(Locale.US)))
                    {
                        DiagnosticLog.log(5, 26, "ROSTER", "Finalize error " + id + "; version: " + version + ";");
                    }
                }
                catch (Throwable ignore) {}
            }
        }
        catch (Throwable e)
        {
            DiagnosticLog.logError(4013, e);
        }
        return result;
    }

    /**
     * Builds a fresh Roster from json and gives it existing.key, so saveRoster replaces the stored
     * roster. A stored entry whose url is still listed takes the place of the freshly loaded entry
     * at the same index and keeps its stored fields. A stored entry whose url is no longer listed
     * is removed.
     */
    public void updateRoster(Roster existing, JSONObject json)
    {
        final Roster update = new Roster();
        update.load(json);

        update.key = existing.key;

        // Keep stored entries whose url is still present, drop the rest
        for (final RosterEntry stored : ((NautilusApp) tags).bankStore.getEntries(existing.key))
        {
            boolean exists = false;
            for (int i = 0; i < update.entries.size(); i++)
            {
                final String url = update.entries.get(i).url;
                if (url != null && url.equals(stored.url))
                {
                    update.entries.remove(i);
                    update.entries.add(i, stored);
                    exists = true;
                    break;
                }
            }

            if (!exists)
            {
                stored.remove((NautilusApp) tags);
            }
        }

        ((NautilusApp) tags).bankStore.saveRoster(update);

        // Entries are handled while holding update.entries' monitor. A failed entry posts an
        // EventRecord of type 18 and is skipped. The status record refers to existing, not to
        // update.
        synchronized (update.entries)
        {
            for (final RosterEntry entry : (List<RosterEntry>) update.entries)
            {
                if (entry.isFailed())
                {
                    final EventRecord status = new EventRecord(18, false);
                    status.roster = existing;
                    status.entry = entry;
                    status.statusCode = entry.statusCode;
                    status.statusMessage = entry.statusMessage;
                    MessageBus.instance.post(new ClientMessage(status.toJson()));
                    continue;
                }

                final BankStore cacheStore = ((NautilusApp) tags).workerStore;
                // Every entry that has not failed and is not active in the worker store has its
                // content, content type and response file cleared and is queued again. This
                // includes an entry that was already downloaded.
                if (!((ErrorInfo) cacheStore.store).isActive(entry.id))
                {
                    if (!entry.isFailed())
                    {
                        entry.content = null;
                        entry.contentType = null;
                        final File responseFile = entry.file;
                        if (responseFile != null)
                        {
                            responseFile.delete();
                            entry.file = null;
                        }
                    }
                    ((NautilusApp) tags).workerStore.enqueueDownload(update, entry);
                }
            }
        }

        // A "roster:complete" message is posted only when update reports every entry complete
        // right after the queuing above.
        if (update.isComplete())
        {
            MessageBus.instance.post(new ClientMessage(((NautilusApp) tags).clientState.toMessage(update.toJson(true))));
        }
    }

    /**
     * Wipes every roster from getRosters(null, null, FALSE) whose health is not "valid", compared
     * without case. A null health also counts as not valid.
     */
    public void flushInvalid()
    {
        final NautilusApp app = (NautilusApp) tags;

        ArrayList<Roster> invalidRosters = app.bankStore.getRosters(null, null, Boolean.FALSE);

        for (final Roster roster : invalidRosters)
        {

            if(!"valid".equalsIgnoreCase(roster.health))
            {
                try
                {
                    if ("client".equalsIgnoreCase(roster.group))
                    {
                        DiagnosticLog.log(4, 23, "ROSTER", "Flush invalid " + roster.rosterId + "; version: " + roster.version + "; downloaded: " + roster.isComplete() + ";  health; " + roster.health);
                    }
                }
                catch (Throwable ignore) {}
                // The roster's entries are reloaded from bankStore by its key just before wipe.
                roster.entries = app.bankStore.getEntries(roster.key);
                roster.wipe(app);
            }
        }
    }

    /**
     * Sends one "roster:audit" message listing every stored roster. A roster marked "valid" but
     * not complete is first downgraded to "invalid" and saved, so the list shows the new health.
     * On failure the message is still sent with whatever was added, possibly without "rosters".
     */
    public void auditRosters()
    {
        NautilusApp app = (NautilusApp) tags;
        JSONObject response = new JSONObject();

        try
        {
            response.accumulate("dest", "client");
            response.accumulate("name", "roster:audit");

            JSONArray rosters = new JSONArray();

            ArrayList<Roster> storedRosters = app.bankStore.getRosters(null, null, Boolean.TRUE);
            for (Roster roster : storedRosters)
            {
                if (roster.health != null && roster.health.equals("valid") && !roster.isComplete())
                {
                    try
                    {
                        if (roster.group != null && roster.group.equalsIgnoreCase("client"))
                        {
                            DiagnosticLog.log(4, 24, "ROSTER", "Set health invalid: " + roster.rosterId + "; version: " + roster.version + "; health: " + roster.health + "; complete: " + roster.isComplete());
                        }
                    }
                    catch (Throwable ignore) {}
                    roster.health = "invalid";
                    // Saves through the static NautilusApp.instance rather than the app taken from
                    // tags.
                    NautilusApp.instance.bankStore.saveRoster(roster);
                }
                rosters.put(roster.toJson(false));
            }
            response.accumulate("rosters", rosters);
        }
        catch (Throwable throwable)
        {
            DiagnosticLog.logError(4009, throwable);
        }

        ClientBridge.send(response);
    }

    /**
     * With an empty id only the log step runs. Other versions of the same id are marked invalid
     * and saved. A matching version is refreshed through updateRoster; otherwise a new roster is
     * created. Any failure is logged with 4012.
     */
    public void initializeRoster(JSONObject json)
    {
        try
        {
            final String id = json.optString("id", "");
            final String version = json.optString("version", "");
            try
            {
                final ArrayList<String> LOG_WIPE_CLIENTS = (ArrayList<String>) info;
                final String group = json.optString("group", "").toLowerCase(Locale.US);
                if (LOG_WIPE_CLIENTS.contains(group))
                {
                    DiagnosticLog.log(3, 25, "ROSTER", "Initialize " + id + "; version: " + version + "; dest: " + getStoragePath());
                }
            }
            catch (Throwable ignore) {}

            if (id.length() > 0)
            {
                Roster current = null;

                for (final Roster candidate : ((NautilusApp) tags).bankStore.getRosters(id, null, Boolean.FALSE))
                {
                    // If several stored rosters share the requested version, the last one in list
                    // order becomes current, and the earlier ones are neither invalidated nor
                    // updated.
                    if (candidate.version != null && candidate.version.equals(version))
                    {
                        current = candidate;
                    }
                    else
                    {
                        candidate.health = "invalid";
                        ((NautilusApp) tags).bankStore.saveRoster(candidate);
                    }
                }

                // A new roster is saved first. Only entries in state 1 (not yet downloaded)
                // are queued for download.
                if (current == null)
                {
                    current = new Roster();
                    current.load(json);
                    ((NautilusApp) tags).bankStore.saveRoster(current);

                    synchronized (current.entries)
                    {
                        for (final RosterEntry entry : (List<RosterEntry>) current.entries)
                        {
                            if (entry.getState() == 1)
                            {
                                ((NautilusApp) tags).workerStore.enqueueDownload(current, entry);
                            }
                        }
                    }
                }
                else
                {
                    // The entries are loaded from the store before updateRoster, which matches
                    // them against json by url.
                    current.entries = ((NautilusApp) tags).bankStore.getEntries(current.key);
                    updateRoster(current, json);
                }
            }
        }
        catch (Throwable throwable)
        {
            DiagnosticLog.logError(4012, throwable);
        }
    }

    /**
     * Wraps a full roster (Roster.toJson(true)) into the client message that tells the client every
     * entry of the roster is on disk.
     */
    public JSONObject toMessage(JSONObject rosterJson)
    {
        JSONObject message = new JSONObject();
        try
        {
            message.put("name", "roster:complete");
            message.put("dest", "client");
            message.put("roster", rosterJson);
        }
        catch (JSONException e)
        {
            // put with these String keys and values does not throw here; the rethrow only
            // satisfies the checked JSONException.
            throw rethrowUnchecked(e);
        }
        return message;
    }

    /**
     * Returns the first (roster, entry) pair for the url whose roster exists and has a non-null
     * health other than "invalid". Unlike flushInvalid, this comparison is case-sensitive. It
     * returns null when no pair qualifies or a lookup throws; a thrown error is logged with 4010.
     */
    public Pair findValidRosterPair(String url)
    {
        final NautilusApp app = (NautilusApp) this.tags;

        try
        {
            ArrayList<RosterEntry> entries = app.bankStore.getEntriesByUrl(url);
            for (RosterEntry entry : entries)
            {
                Roster roster = app.bankStore.getRoster(entry.rosterKey);
                if (roster != null)
                {
                    String health = roster.health;
                    if (health != null && !health.equals("invalid"))
                    {
                        return Pair.create(roster, entry);
                    }
                }
            }
        }
        catch (Throwable throwable)
        {
            DiagnosticLog.logError(4010, throwable);
        }
        return null;
    }
}
