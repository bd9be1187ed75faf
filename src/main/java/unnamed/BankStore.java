package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import android.util.SparseArray;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Merged class; kind picks what it is.
 * Kind 3 (NautilusApp.bankStore): the SQLite store of banks and rosters. store is the DbHelper,
 * owner the SQLiteDatabase once open() ran. Callers that touch owner directly hold this object's
 * lock.
 * Kind 27 (NautilusApp.workerStore): the download queue. owner is the NautilusApp, store the
 * download state (ErrorInfo kind 1). At most state.code downloads run at once; entries that could
 * not run for want of network wait in state.pending and are tried again every 30 s (run()).
 */
public class BankStore implements Runnable {
    public final int kind;
    public Object owner;
    public Object store;
    public ExecutorService executor;

    public BankStore(int kind, boolean unused) {
        this.kind = kind;
    }

    // ---- kind 3 ----

    public synchronized void open() {
        if (owner == null || !((SQLiteDatabase) owner).isOpen()) {
            owner = ((DbHelper) store).getWritableDatabase();
        }
    }

    private SQLiteDatabase db() {
        open();
        return (SQLiteDatabase) owner;
    }

    /** The bank's values as one StorageEntry (all keys when key is null); empty when none stored. */
    public synchronized ArrayList<StorageEntry> query(String bankName, String key) {
        ArrayList<StorageEntry> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] columns = {"k", "v"};
            if (key == null) {
                cursor = db().query("b", columns, "s=?", new String[]{bankName}, null, null, null);
            } else {
                cursor = db().query("b", columns, "s=? AND k=?", new String[]{bankName, key}, null, null, null);
            }
            StorageEntry entry = null;
            while (cursor.moveToNext()) {
                if (entry == null) {
                    entry = new StorageEntry();
                    entry.bankName = bankName;
                    result.add(entry);
                }
                entry.values.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /** Writes every key of the entry into its bank, replacing earlier values. */
    public synchronized void save(StorageEntry entry) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (Map.Entry<String, String> value : entry.values.entrySet()) {
                ContentValues row = new ContentValues();
                row.put("s", entry.bankName);
                row.put("k", value.getKey());
                row.put("v", value.getValue());
                db.insertWithOnConflict("b", null, row, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The rosters of a group, with their entries. */
    public synchronized ArrayList<Roster> findAll(String group) {
        return readRosters("g=?", new String[]{group}, true);
    }

    /** The rosters with that id and version (null matches any), with entries when withEntries. */
    public synchronized ArrayList<Roster> getRosters(String id, String version, Boolean withEntries) {
        ArrayList<String> args = new ArrayList<>();
        String where = null;
        if (id != null) {
            where = "ri=?";
            args.add(id);
        }
        if (version != null) {
            where = where == null ? "v=?" : where + " AND v=?";
            args.add(version);
        }
        return readRosters(where, args.toArray(new String[0]), Boolean.TRUE.equals(withEntries));
    }

    /** The roster saved under key, without its entries; null when there is none. */
    public synchronized Roster getRoster(String key) {
        if (key == null) {
            return null;
        }
        ArrayList<Roster> rosters = readRosters("i=?", new String[]{key}, false);
        return rosters.isEmpty() ? null : rosters.get(0);
    }

    private ArrayList<Roster> readRosters(String where, String[] args, boolean withEntries) {
        ArrayList<Roster> rosters = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db().query("r", new String[]{"i", "ri", "v", "g", "h"}, where, args, null, null, "i");
            while (cursor.moveToNext()) {
                Roster roster = new Roster();
                roster.key = cursor.getString(0);
                roster.rosterId = cursor.getString(1);
                roster.version = cursor.getString(2);
                roster.group = cursor.getString(3);
                roster.health = cursor.getString(4);
                rosters.add(roster);
            }
        } finally {
            closeCursor(cursor);
        }
        if (withEntries) {
            for (Roster roster : rosters) {
                roster.entries = getEntries(roster.key);
            }
        }
        return rosters;
    }

    /** Saves the roster (giving it a key when new) and all its entries. */
    public synchronized void saveRoster(Roster roster) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            ContentValues row = new ContentValues();
            row.put("ri", roster.rosterId);
            row.put("v", roster.version);
            row.put("g", roster.group);
            row.put("h", roster.health);
            if (roster.key == null) {
                roster.key = String.valueOf(db.insertOrThrow("r", null, row));
            } else {
                db.update("r", row, "i=?", new String[]{roster.key});
            }
            synchronized (roster.entries) {
                for (RosterEntry entry : roster.entries) {
                    entry.rosterKey = roster.key;
                    saveRequest(entry);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Saves one entry (giving it an id when new). */
    public synchronized void saveRequest(RosterEntry entry) {
        ContentValues row = new ContentValues();
        row.put("ri", entry.url);
        row.put("pri", entry.rosterKey);
        row.put("u", entry.requestUrl);
        row.put("m", entry.method);
        row.put("hd", entry.headers != null ? new JSONObject((Map) entry.headers).toString() : null);
        row.put("bd", entry.body);
        row.put("sz", entry.expectedSize);
        row.put("sc", entry.statusCode);
        row.put("sm", entry.statusMessage);
        row.put("ct", entry.contentType);
        row.put("cl", entry.contentLength);
        row.put("rn", entry.responseName);
        if (entry.id == 0) {
            entry.id = (int) db().insertOrThrow("rv", null, row);
        } else {
            db().update("rv", row, "i=?", new String[]{String.valueOf(entry.id)});
        }
    }

    public synchronized ArrayList<RosterEntry> getEntries(String rosterKey) {
        return readEntries("pri=?", new String[]{rosterKey});
    }

    public synchronized ArrayList<RosterEntry> getEntriesByUrl(String url) {
        return readEntries("ri=?", new String[]{url});
    }

    /** The entries of that url whose file is downloaded (state 3). */
    public synchronized ArrayList<RosterEntry> resolveUri(String url) {
        ArrayList<RosterEntry> resolved = new ArrayList<>();
        for (RosterEntry entry : getEntriesByUrl(url)) {
            if (entry.getState() == 3) {
                resolved.add(entry);
            }
        }
        return resolved;
    }

    /** The entry whose response file has that name; null when no entry has it. */
    public synchronized RosterEntry findByResponseName(String name) {
        ArrayList<RosterEntry> entries = readEntries("rn=?", new String[]{name});
        return entries.isEmpty() ? null : entries.get(0);
    }

    private ArrayList<RosterEntry> readEntries(String where, String[] args) {
        ArrayList<RosterEntry> entries = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = queryEntries(where, args);
            while (cursor.moveToNext()) {
                entries.add(readEntry(cursor));
            }
        } finally {
            closeCursor(cursor);
        }
        return entries;
    }

    /** Rows of table "rv"; the caller holds this object's lock and closes the cursor. */
    public Cursor queryEntries(String where, String[] args) {
        return db().query("rv", null, where, args, null, null, "i");
    }

    public static RosterEntry readEntry(Cursor cursor) {
        RosterEntry entry = new RosterEntry();
        entry.id = cursor.getInt(cursor.getColumnIndexOrThrow("i"));
        entry.url = cursor.getString(cursor.getColumnIndexOrThrow("ri"));
        entry.rosterKey = cursor.getString(cursor.getColumnIndexOrThrow("pri"));
        entry.requestUrl = cursor.getString(cursor.getColumnIndexOrThrow("u"));
        entry.method = cursor.getString(cursor.getColumnIndexOrThrow("m"));
        String headers = cursor.getString(cursor.getColumnIndexOrThrow("hd"));
        if (headers != null) {
            try {
                entry.headers = RosterEntry.readHeaders(new JSONObject(headers));
            } catch (Exception e) {
                DiagnosticLog.logError(6010, e);
            }
        }
        entry.body = cursor.getString(cursor.getColumnIndexOrThrow("bd"));
        entry.expectedSize = cursor.getInt(cursor.getColumnIndexOrThrow("sz"));
        entry.statusCode = cursor.getInt(cursor.getColumnIndexOrThrow("sc"));
        entry.statusMessage = cursor.getString(cursor.getColumnIndexOrThrow("sm"));
        entry.contentType = cursor.getString(cursor.getColumnIndexOrThrow("ct"));
        entry.contentLength = cursor.getLong(cursor.getColumnIndexOrThrow("cl"));
        entry.responseName = cursor.getString(cursor.getColumnIndexOrThrow("rn"));
        return entry;
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /** Deletes the roster's row; rows of its entries that are still there lose their roster. */
    public synchronized void deleteRoster(String key) {
        db().delete("r", "i=?", new String[]{key});
    }

    public synchronized void deleteEntry(int entryId) {
        db().delete("rv", "i=?", new String[]{String.valueOf(entryId)});
    }

    // ---- kind 27 ----

    /** Marks the entry active and runs its DownloadTask on the download pool. */
    public void enqueueDownload(Roster roster, RosterEntry entry) {
        ErrorInfo state = (ErrorInfo) store;
        DownloadTask task = new DownloadTask();
        task.app = (NautilusApp) owner;
        task.rosterEntry = roster;
        task.request = entry;
        synchronized (state) {
            state.entries.put(roster.key, Boolean.FALSE);
            state.pending.remove(entry.id);
            ((SparseArray) state.extra).put(entry.id, task);
            entry.active = true;
            if (executor == null) {
                executor = Executors.newFixedThreadPool(state.code);
            }
        }
        executor.execute(task);
    }

    /** Keeps the entry for a later try, unless its roster's downloads were stopped. */
    public void reschedule(Roster roster, RosterEntry entry) {
        ErrorInfo state = (ErrorInfo) store;
        synchronized (state) {
            if (Boolean.TRUE.equals(state.entries.get(roster.key))) {
                return;
            }
            state.pending.put(entry.id, Pair.create(roster, entry));
        }
        NautilusApp app = (NautilusApp) owner;
        app.handler.removeCallbacks(this);
        app.handler.postDelayed(this, 30000);
    }

    /** Kind 27: queues the waiting entries again once the network is back. */
    @Override
    public void run() {
        NautilusApp app = (NautilusApp) owner;
        if (!app.isConnected()) {
            app.handler.postDelayed(this, 30000);
            return;
        }
        ErrorInfo state = (ErrorInfo) store;
        ArrayList<Pair<Roster, RosterEntry>> waiting;
        synchronized (state) {
            waiting = new ArrayList<>(state.pending.values());
            state.pending.clear();
        }
        for (Pair<Roster, RosterEntry> pair : waiting) {
            enqueueDownload(pair.first, pair.second);
        }
    }
}
