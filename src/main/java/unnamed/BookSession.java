package unnamed;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The open book: the openbook JSON at openbookUrl, loaded when the session is made, and the
 * listening position in it. url is the book's page in the bifocal view; the parts' paths are
 * relative to basePath. A failed load leaves error set and the book unplayable.
 *
 * The openbook is fetched over HTTP with the web views' cookies (the app's default
 * CookieHandler). Without a network it is read from its downloaded copy, when there is one.
 */
public final class BookSession {
    public final NautilusApp app;
    public final String url;
    public final String openbookUrl;
    public String basePath;
    public JSONObject manifest;
    public ErrorInfo error;

    public String title;
    public ArrayList<Contributor> contributors = new ArrayList<>();
    public String titleId;
    public String format;
    public String scope;
    public String access;
    public String libraryUrl;
    public long expiry;
    // The bank name under which this book's positions and marks are stored.
    public String storageKey;
    public boolean downloaded;

    public ArrayList<PlaylistItem> spine = new ArrayList<>();
    public int spineIndex;
    public long duration;
    public ArrayList<ChapterMark> chapters = new ArrayList<>();

    // The latest listening position of this session; a new session of the same scope takes it
    // over (NautilusApp.setCurrentOpenbook).
    public PossessionPosition savedState;

    public static final class Contributor {
        public String name;
    }

    public BookSession(String url, String openbookUrl) {
        this.app = NautilusApp.instance;
        this.url = url;
        this.openbookUrl = openbookUrl;
        try {
            URL location = new URL(new URL(app.getString(R.string.root_url)), openbookUrl);
            String base = location.toString();
            basePath = url != null ? url : base.substring(0, base.lastIndexOf('/') + 1);

            RosterEntry copy = null;
            for (RosterEntry entry : app.bankStore.getEntriesByUrl(openbookUrl)) {
                if (entry.getState() == 3) {
                    copy = entry;
                    break;
                }
            }
            downloaded = copy != null;

            String text;
            if (app.isConnected() || copy == null) {
                HttpURLConnection connection = (HttpURLConnection) location.openConnection();
                connection.setRequestProperty("User-Agent", app.getUserAgent());
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    error = new ErrorInfo(0, "openbook not loaded: HTTP " + status, null);
                    error.code = status;
                    DiagnosticLog.log(5, 2032, "OPENBOOK", error.describe() + " " + openbookUrl);
                    return;
                }
                text = read(connection.getInputStream());
                connection.disconnect();
            } else {
                text = read(new FileInputStream(copy.file));
            }
            load(new JSONObject(text));
        } catch (Throwable e) {
            error = new ErrorInfo(0, "openbook not loaded", e);
            DiagnosticLog.logError(2032, e);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Takes the book's values from the openbook JSON. Each part starts where the ones before it
     * end; a chapter plays from its spine item's path.
     */
    private void load(JSONObject json) {
        title = json.optString("title", null);
        titleId = json.optString("titleId", null);
        format = json.optString("format", null);
        scope = json.optString("scope", null);
        access = json.optString("access", null);
        libraryUrl = json.optString("libraryUrl", null);
        expiry = json.optLong("expiry", 0L);
        storageKey = scope;

        JSONArray people = json.optJSONArray("contributors");
        for (int i = 0; people != null && i < people.length(); i++) {
            Contributor contributor = new Contributor();
            contributor.name = people.optJSONObject(i).optString("name", null);
            contributors.add(contributor);
        }

        JSONArray parts = json.optJSONArray("spine");
        long offset = 0;
        for (int i = 0; parts != null && i < parts.length(); i++) {
            JSONObject part = parts.optJSONObject(i);
            PlaylistItem item = new PlaylistItem();
            item.path = part.optString("path");
            item.duration = part.optLong("duration", 0L);
            item.startOffset = offset;
            offset += item.duration;
            spine.add(item);
        }
        duration = offset;

        JSONArray marks = json.optJSONArray("chapters");
        for (int i = 0; marks != null && i < marks.length(); i++) {
            JSONObject mark = marks.optJSONObject(i);
            ChapterMark chapter = new ChapterMark();
            chapter.title = mark.optString("title");
            chapter.spineIndex = mark.optInt("spineIndex");
            chapter.positionMillis = mark.optLong("positionMillis");
            chapter.path = spine.get(chapter.spineIndex).path;
            chapters.add(chapter);
        }
        manifest = json;
    }

    /** An audiobook is played as the whole book; other playable books (read-alongs) follow the page. */
    public final boolean isAudiobook() {
        return "audiobook".equals(format);
    }

    /** Loaded, not expired, and with audio parts to play. */
    public final boolean isPlayable() {
        return error == null && manifest != null && !isExpired() && duration > 0;
    }

    public final boolean isMultiPart() {
        return spine.size() > 1;
    }

    public final boolean isExpired() {
        return expiry > 0 && System.currentTimeMillis() > expiry;
    }

    /** Not loaded, or past its expiry: the bifocal view's next open makes a new session. */
    public final boolean isStale() {
        return manifest == null || isExpired();
    }

    /** A playable book goes on playing in the background, so the device's background setting matters to it. */
    public final boolean hasBackgroundSetting() {
        return isPlayable();
    }

    /**
     * The last chapter that starts at or before ms in spine item spineIndex, or -1 when the
     * position is before the first chapter.
     */
    public final int chapterIndexAt(int spineIndex, long ms) {
        int found = -1;
        for (int i = 0; i < chapters.size(); i++) {
            ChapterMark chapter = chapters.get(i);
            if (chapter.spineIndex < spineIndex || (chapter.spineIndex == spineIndex && chapter.positionMillis <= ms)) {
                found = i;
            }
        }
        return found;
    }

    /**
     * Keeps the player's position (ms in the current spine item) as this session's position. Once
     * playback rests (not playing, not seeking) it is also stored in the bank.
     */
    public final void updatePosition(long ms, boolean playing, boolean seeking) {
        savedState = new PossessionPosition(storageKey, spineIndex, ms, System.currentTimeMillis());
        if (!playing && !seeking && app.mediaService != null) {
            app.mediaService.savePossessionPosition(savedState);
        }
    }

    /** This session's position, else the one stored in the bank ("possession:position"), else null. */
    public final PossessionPosition getLocalBookmark() {
        if (savedState != null) {
            return savedState;
        }
        try {
            ArrayList<StorageEntry> entries = app.bankStore.query(storageKey, "possession:position");
            if (entries != null && !entries.isEmpty()) {
                String stored = entries.get(0).values.get("possession:position");
                if (stored != null) {
                    return new PossessionPosition(storageKey, new JSONObject(stored));
                }
            }
        } catch (Throwable e) {
            DiagnosticLog.logError(2016, e);
        }
        return null;
    }

    /** The position the server holds for this book (the openbook's "possession"."position"), or null. */
    public final PossessionPosition getSyncedBookmark() {
        JSONObject possession = manifest != null ? manifest.optJSONObject("possession") : null;
        JSONObject position = possession != null ? possession.optJSONObject("position") : null;
        return position != null ? new PossessionPosition(storageKey, position) : null;
    }
}
