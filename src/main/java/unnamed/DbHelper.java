package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database "deweyDb" (schema version 8), shared process-wide through instance.
 * Tables:
 *   b  - banks: s (bank name), k (key), v (value); one row per key of a bank.
 *   r  - rosters: i (key), ri (roster id), v (version), g (group), h (health).
 *   rv - roster entries: i (entry id), ri (entry url), pri (key of the roster it belongs to; set to
 *        NULL when that roster row goes, which makes the entry an orphan), u (request url),
 *        m (method), hd (request headers, JSON), bd (body), sz (expected size), sc (status code),
 *        sm (status message), ct (content type), cl (content length), rn (response file name).
 */
public class DbHelper extends SQLiteOpenHelper {
    public static DbHelper instance;

    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Needed for rv.pri's ON DELETE SET NULL.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        createTables(db);
    }

    private static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS b (s TEXT NOT NULL, k TEXT NOT NULL, v TEXT, PRIMARY KEY (s, k))");
        db.execSQL("CREATE TABLE IF NOT EXISTS r (i INTEGER PRIMARY KEY AUTOINCREMENT, ri TEXT, v TEXT, g TEXT, h TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS rv (i INTEGER PRIMARY KEY AUTOINCREMENT, ri TEXT,"
                + " pri INTEGER REFERENCES r(i) ON DELETE SET NULL, u TEXT, m TEXT, hd TEXT, bd TEXT,"
                + " sz INTEGER, sc INTEGER, sm TEXT, ct TEXT, cl INTEGER, rn TEXT)");
    }
}
