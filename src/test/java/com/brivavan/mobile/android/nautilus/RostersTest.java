/*
 * Tests content rosters: their download jobs, offline storage, failure rules and the diagnostics
 * screen. A local HTTP server gets one context per path through serve(), which counts requests per
 * path and logs every Range header. The test sends roster messages to the app through AppHarness.
 * It then waits, via await() and the main looper, for the replies the app delivers to the client
 * web view. It checks those replies, the bank's rosters, the database tables, the downloaded files
 * and the diagnostics activity's lists. start() launches the app before each test; stop() shuts
 * the server and releases the media session.
 */
package com.brivavan.mobile.android.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.ui.Activity_Diagnostics;
import com.brivavan.mobile.android.nautilus.ui.DiagnosticsMenuAdapter;
import com.brivavan.mobile.android.nautilus.ui.EntriesAdapter;
import com.brivavan.mobile.android.nautilus.ui.RostersAdapter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import unnamed.DbHelper;
import unnamed.Roster;
import unnamed.RosterEntry;

/** [rosters] Content rosters, their downloads for offline use, and the diagnostics screen. */
@RunWith(RobolectricTestRunner.class)
public class RostersTest {
    /**
     * 36 characters, matching the size of 36 that initialize() gives each entry. Resumed transfers
     * send BODY.substring(10), which is 26 bytes.
     */
    private static final String BODY = "0123456789abcdefghijklmnopqrstuvwxyz";

    private HttpServer server;
    /**
     * One counter per served path, replaced whenever the path is served again, so hit numbers
     * start at 1.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * Handlers run on pool threads, so writes are synchronized on the list itself.
     */
    private final List<String> ranges = new ArrayList<>();
    private NautilusApp app;

    /**
     * May throw IOException, which the serve() wrapper uses to drop a connection.
     */
    private interface Handler {
        void handle(HttpExchange exchange, int hit) throws IOException;
    }

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the concurrency test hold many requests open at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The app is launched once per test, before any roster message is sent.
        AppHarness.launch(AppHarness.launcherIntent());
        app = AppHarness.app();
    }

    @After
    public void stop() {
        server.stop(0);
        // The media session's id is kept process-wide; the next test's service makes it again.
        if (app.mediaService != null && app.mediaService.mediaSession != null) {
            // Released only when the service and its session exist, as some tests never start the
            // media service.
            app.mediaService.mediaSession.release();
        }
    }

    /** Serves path; the handler gets the request's number (1, 2, ...). */
    private String serve(String path, Handler handler) {
        // The counter exists before the context, so the first request sees hit 1.
        hits.put(path, new AtomicInteger());
        server.createContext(path, exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only requests with a Range header are logged, so a plain first download leaves the
            // list empty.
            if (range != null) synchronized (ranges) { ranges.add(range); }
            // A handler that throws leaves the exchange open: the server then drops the connection.
            handler.handle(exchange, hits.get(path).incrementAndGet());
            // Only reached when the handler returns normally.
            exchange.close();
        });
        // The url uses the port actually bound, since the server was created on port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // An empty body is sent with length -1, meaning no body. Anything else is sent with its
        // exact length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    }

    /** Sends the first n bytes of BODY, then drops the connection: the app reads "Premature EOF". */
    private static void cut(HttpExchange exchange, int n) throws IOException {
        // Length 0 means a chunked body of unknown length. The exception then stops the exchange
        // before the body is ended.
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        out.write(BODY.substring(0, n).getBytes(StandardCharsets.UTF_8));
        out.flush();
        throw new IOException("cut");
    }

    private static void send(String json) {
        AppHarness.fromPage(json);
    }

    /**
     * Every url becomes an entry of size 36, joined by commas. The roster always has version "1"
     * and the given group.
     */
    private static String initialize(String id, String group, String... urls) {
        StringBuilder entries = new StringBuilder();
        for (String url : urls) {
            entries.append(entries.length() == 0 ? "" : ",").append("{\"url\":\"").append(url).append("\",\"size\":36}");
        }
        return "{\"name\":\"roster:initialize\",\"dest\":\"shell\",\"source\":\"client\",\"roster\":{\"id\":\"" + id
                + "\",\"version\":\"1\",\"group\":\"" + group + "\",\"entries\":[" + entries + "]}}";
    }

    /**
     * Settles the main looper before each check, because the app delivers its replies there. The
     * condition is polled every 20 ms, and the assertion fails once 15 seconds have passed.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            AppHarness.settle();
            if (condition.getAsBoolean()) return;
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Returns the last delivered message with that name, or null if there is none.
     */
    private JSONObject toClient(String name) {
        return AppHarness.last(app.clientWebView, name);
    }

    /**
     * Keeps delivery order, so a test can count how many times a message was sent.
     */
    private List<JSONObject> allToClient(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : AppHarness.delivered(app.clientWebView)) {
            if (name.equals(message.optString("name"))) found.add(message);
        }
        return found;
    }

    /**
     * The roster's id is compared, so only a complete for this roster ends the wait.
     */
    private void awaitComplete(String id) throws InterruptedException {
        await("roster:complete of " + id, () -> {
            JSONObject complete = toClient("roster:complete");
            return complete != null && id.equals(complete.optJSONObject("roster").optString("id"));
        });
    }

    private Roster stored(String id) {
        ArrayList<Roster> rosters = app.bankStore.getRosters(id, null, Boolean.TRUE);
        // Returns null when nothing is stored, which lets tests assert that a roster is gone.
        return rosters.isEmpty() ? null : rosters.get(0);
    }

    /** The file of the roster's first entry (set by prepare()). */
    private File fileOf(String id) {
        RosterEntry entry = stored(id).entries.get(0);
        entry.prepare();
        return entry.file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // ---- the jobs ----

    @Test
    public void rosterMessagesInitializeFinalizeAuditFetchAndWipe() throws Exception {
        // Served here, but the first roster only lists /a; /rosters is fetched later by
        // roster:request.
        String a = serve("/a", (exchange, hit) -> reply(exchange, 200, BODY));
        String list = serve("/rosters", (exchange, hit) -> reply(exchange, 200, "[{\"id\":\"r1\"}]"));

        String b = serve("/b", (exchange, hit) -> reply(exchange, 200, BODY));

        send(initialize("r1", "client", a));
        awaitComplete("r1");
        assertTrue(toClient("roster:complete").getJSONObject("roster").getBoolean("complete"));
        // Kept so the file can be checked after the roster replaces a with b.
        File fileA = fileOf("r1");

        // The same roster again, now listing b instead of a: a goes, b is fetched.
        send(initialize("r1", "client", b));
        // Waits until the latest complete lists b as its first entry, which means the update has
        // run.
        await("the updated roster", () -> b.equals(toClient("roster:complete").optJSONObject("roster")
                .optJSONArray("entries").optJSONObject(0).optString("url")));
        // Dropping an entry also deletes its downloaded file.
        assertFalse(fileA.exists());
        assertEquals(1, stored("r1").entries.size());

        // Finalizing the stored version 1 marks the roster's health "valid".
        send("{\"name\":\"roster:finalize\",\"dest\":\"shell\",\"roster\":{\"id\":\"r1\",\"version\":\"1\",\"group\":\"client\"}}");
        assertEquals("valid", toClient("roster:finalize").getJSONObject("roster").getString("health"));
        // Version 2 was never initialized, so finalizing it produces a roster:error.
        send("{\"name\":\"roster:finalize\",\"dest\":\"shell\",\"roster\":{\"id\":\"r1\",\"version\":\"2\",\"group\":\"client\"}}");
        assertNotNull("a version not stored", toClient("roster:error"));

        send("{\"name\":\"roster:audit\",\"dest\":\"shell\"}");
        JSONArray audited = toClient("roster:audit").getJSONArray("rosters");
        assertEquals(1, audited.length());
        assertEquals("r1", audited.getJSONObject(0).getString("id"));

        // The app fetches the list url and passes back the HTTP status along with the rosters it
        // read.
        send("{\"name\":\"roster:request\",\"dest\":\"shell\",\"url\":\"" + list + "\"}");
        JSONObject response = toClient("roster:response");
        assertEquals(200, response.getJSONObject("response").getInt("status"));
        assertEquals("r1", response.getJSONArray("rosters").getJSONObject(0).getString("id"));

        // The file is looked up before the wipe, since afterwards the roster is no longer stored.
        File file = fileOf("r1");
        send("{\"name\":\"roster:wipe\",\"dest\":\"shell\",\"group\":\"client\",\"roster\":{\"id\":\"r1\",\"version\":\"1\"}}");
        assertNull(stored("r1"));
        assertFalse(file.exists());
    }

    @Test
    public void storageKeepsRostersAndEntriesInTheBankAndRemovesStaleResponses() throws Exception {
        String a = serve("/a", (exchange, hit) -> reply(exchange, 200, BODY));
        send(initialize("r1", "client", a));
        awaitComplete("r1");
        send("{\"name\":\"roster:finalize\",\"dest\":\"shell\",\"roster\":{\"id\":\"r1\",\"version\":\"1\"}}");

        SQLiteDatabase db = DbHelper.instance.getReadableDatabase();
        // Reads the first row of table r and checks its second, fourth and fifth columns against
        // the roster's id, group and health.
        try (android.database.Cursor r = db.rawQuery("SELECT i, ri, v, g, h FROM r", null)) {
            assertTrue(r.moveToFirst());
            assertEquals("r1", r.getString(1));
            assertEquals("client", r.getString(3));
            assertEquals("valid", r.getString(4));
            // Looks up the roster's entries by the row's first column and checks the entry's url.
            try (android.database.Cursor rv = db.rawQuery("SELECT ri, rn FROM rv WHERE pri = ?", new String[]{r.getString(0)})) {
                assertTrue(rv.moveToFirst());
                assertEquals(a, rv.getString(0));
                // The entry's file sits in a folder named by that first column under the responses
                // directory. Its name is the entry's name column plus ".1".
                File file = new File(new File(app.clientState.getResponsesDir(), r.getString(0)), rv.getString(1) + ".1");
                assertEquals(BODY, read(file));
            }
        }

        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The initialize log line must name the storage path, and the path must not be empty.
            reported |= item.msg.contains("Initialize r1; version: 1; dest: " + app.clientState.getStoragePath());
        }
        assertTrue("storage path in the log", reported && !app.clientState.getStoragePath().isEmpty());

        // Puts an extra file beside the entry's real file. Clean must delete it and keep the real
        // one.
        File stale = new File(fileOf("r1").getParentFile(), "stale.1");
        Files.write(stale.toPath(), new byte[] {1});
        send("{\"name\":\"roster:clean\",\"dest\":\"shell\"}");
        assertFalse(stale.exists());
        assertEquals(BODY, read(fileOf("r1")));
    }

    @Test
    public void downloadGoesThroughATempFileWithProgressAndStatusAndPlaysOffline() throws Exception {
        String a = serve("/a", (exchange, hit) -> reply(exchange, 200, BODY));
        // Uses the group "title-content" instead of "client".
        send(initialize("r1", "title-content", a));
        awaitComplete("r1");

        JSONObject status = toClient("roster:entry:response");
        assertEquals(a, status.getJSONObject("entry").getString("url"));
        assertEquals(200, status.getJSONObject("entry").getInt("statusCode"));
        // At least one progress message was sent during the download.
        assertFalse(allToClient("roster:entry:progress").isEmpty());
        send("{\"name\":\"roster:finalize\",\"dest\":\"shell\",\"roster\":{\"id\":\"r1\",\"version\":\"1\"}}");

        // Only a finalized roster can be found this way, which is why the finalize comes first.
        Pair<Roster, RosterEntry> pair = app.clientState.findValidRosterPair(a);
        assertEquals(3, pair.second.getState());
        assertEquals(BODY, read(pair.second.file));
        // Only the final file is left in the folder, so the temp file was moved or removed.
        assertEquals(1, pair.second.file.getParentFile().list().length);
    }

    @Test
    public void diagnosticsScreenShowsRostersAndEntriesAndResetsTheClient() throws Exception {
        String a = serve("/a", (exchange, hit) -> reply(exchange, 200, BODY));
        send(initialize("r1", "client", a));
        awaitComplete("r1");

        Activity_Diagnostics activity = openDiagnostics();
        // The menu's first row opens the rosters page.
        assertEquals(app.getString(R.string.diag_rosters), row(activity, 0, android.R.id.text1));
        click(activity, 0);
        assertTrue(list(activity).getAdapter() instanceof RostersAdapter);
        assertEquals("r1; 1", row(activity, 0, android.R.id.text1));
        // Health is null because this roster was never finalized.
        assertEquals("group: client; health: null; complete: true", row(activity, 0, android.R.id.text2));
        click(activity, 0);
        assertTrue(list(activity).getAdapter() instanceof EntriesAdapter);
        RosterEntry entry = stored("r1").entries.get(0);
        assertEquals(a, row(activity, 0, android.R.id.text1));
        assertEquals("key: " + entry.responseName + "; status: 200; state: 3", row(activity, 0, android.R.id.text2));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(app.getString(R.string.diag_entries), toolbar.getTitle().toString());
        // Done on the entries page closes the whole activity.
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        assertTrue(activity.isFinishing());

        Activity_Diagnostics again = openDiagnostics();
        // The client view is pointed elsewhere first, so the check below proves the reset loaded
        // the root url again.
        app.clientWebView.loadUrl("about:blank");
        // The menu's second row resets the client: the roster is wiped, the root url is loaded and
        // the activity closes.
        click(again, 1);
        assertNull(stored("r1"));
        assertEquals(app.getString(R.string.root_url), shadowOf(app.clientWebView).getLastLoadedUrl());
        assertTrue(again.isFinishing());
    }

    private Activity_Diagnostics openDiagnostics() {
        send("{\"name\":\"diagnostics:show\",\"dest\":\"shell\",\"source\":\"client\"}");
        // Robolectric records the started intent instead of starting it, so the activity is built
        // from that intent by hand.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_Diagnostics.class.getName(), intent.getComponent().getClassName());
        Activity_Diagnostics activity = Robolectric.buildActivity(Activity_Diagnostics.class, intent).setup().get();
        AppHarness.settle();
        assertTrue(list(activity).getAdapter() instanceof DiagnosticsMenuAdapter);
        assertEquals(app.getString(R.string.diagnostics), activity.getTitle().toString());
        return activity;
    }

    private static RecyclerView list(Activity_Diagnostics activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    private static RecyclerView.ViewHolder holder(Activity_Diagnostics activity, int position) {
        RecyclerView list = list(activity);
        // The list is measured and laid out so it creates view holders. Without layout,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String row(Activity_Diagnostics activity, int position, int id) {
        return ((TextView) holder(activity, position).itemView.findViewById(id)).getText().toString();
    }

    private static void click(Activity_Diagnostics activity, int position) {
        holder(activity, position).itemView.performClick();
        // Clicks may post work to the main looper, so it is settled before the test reads the next
        // page.
        AppHarness.settle();
    }

    // ---- the rules ----

    @Test
    public void backStepsUpFromEachDiagnosticsPage() throws Exception {
        String a = serve("/a", (exchange, hit) -> reply(exchange, 200, BODY));
        send(initialize("r1", "client", a));
        awaitComplete("r1");
        Activity_Diagnostics activity = openDiagnostics();
        click(activity, 0);
        click(activity, 0);
        assertTrue(list(activity).getAdapter() instanceof EntriesAdapter);

        // Back moves from entries up to rosters, and the home button moves from rosters up to the
        // menu. Only back on the menu finishes the activity.
        activity.onBackPressed();
        assertTrue(list(activity).getAdapter() instanceof RostersAdapter);
        assertEquals(app.getString(R.string.diag_rosters), activity.getTitle().toString());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(list(activity).getAdapter() instanceof DiagnosticsMenuAdapter);
        assertEquals(app.getString(R.string.diagnostics), activity.getTitle().toString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCutDownloadResumesWithARangeRequest() throws Exception {
        String a = serve("/a", (exchange, hit) -> {
            // The first request is cut after 10 bytes. cut() throws, so the 206 reply below only
            // runs on later requests.
            if (hit == 1) cut(exchange, 10);
            exchange.getResponseHeaders().set("Content-Range", "bytes 10-35/36");
            // The 206 reply sends the remaining 26 bytes as range 10-35 of 36.
            reply(exchange, 206, BODY.substring(10));
        });
        send(initialize("r1", "client", a));
        awaitComplete("r1");

        assertEquals(2, hits.get("/a").get());
        // Exactly one Range header was sent, and it asks for everything from the 10 bytes already
        // saved.
        assertEquals(List.of("bytes=10-"), ranges);
        assertEquals(BODY, read(fileOf("r1")));
    }

    @Test
    public void aFailingDownloadIsRetriedThreeTimesThenReported() throws Exception {
        String a = serve("/a", (exchange, hit) -> cut(exchange, 10));
        send(initialize("r1", "client", a));
        await("the failure", () -> toClient("roster:entry:response") != null);

        // Four requests: the first try plus three retries, all of them cut.
        assertEquals(4, hits.get("/a").get());
        // A transfer that never got a full reply is reported with status code 0.
        assertEquals(0, toClient("roster:entry:response").getJSONObject("entry").getInt("statusCode"));
        assertNull(toClient("roster:complete"));
        RosterEntry entry = stored("r1").entries.get(0);
        assertEquals(1, entry.getState());
        // The failed entry's folder is empty, so the partial temp file was removed.
        assertEquals("the temp file is deleted", 0, entry.file.getParentFile().list().length);
    }

    @Test
    public void a404IsRecordedAsFailedAndReportedInsteadOfFetchedAgain() throws Exception {
        // An empty body is sent with length -1.
        String a = serve("/a", (exchange, hit) -> reply(exchange, 404, ""));
        send(initialize("r1", "client", a));
        await("the failure", () -> toClient("roster:entry:response") != null);
        RosterEntry entry = stored("r1").entries.get(0);
        assertEquals(404, entry.statusCode);
        assertEquals(2, entry.getState());

        // The same roster again must not refetch the failed entry, only report it once more.
        send(initialize("r1", "client", a));
        await("the report", () -> allToClient("roster:entry:response").size() == 2);
        // The hit count is still 1, so the second report came from the stored failure.
        assertEquals(1, hits.get("/a").get());
    }

    @Test
    public void aDownloadFailingOfflineWaitsForTheNetwork() throws Exception {
        String a = serve("/a", (exchange, hit) -> {
            if (hit == 1) cut(exchange, 10);
            reply(exchange, 200, BODY);
        });
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // A null active network makes the app see no network; the old info is kept to restore
        // later.
        shadowOf(manager).setActiveNetworkInfo(null);
        send(initialize("r1", "client", a));
        // The failed entry is rescheduled into the worker store's pending list instead of being
        // retried at once.
        await("the rescheduled entry", () -> !((unnamed.ErrorInfo) app.workerStore.store).pending.isEmpty());
        assertEquals("no retry while offline", 1, hits.get("/a").get());
        // Thirty seconds of main-looper time pass with no network, and the entry must still be
        // waiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse("still waiting", ((unnamed.ErrorInfo) app.workerStore.store).pending.isEmpty());

        shadowOf(manager).setActiveNetworkInfo(online);
        // Once the network is back, the same time lets the waiting entry run again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        awaitComplete("r1");
        // Two requests in total: the cut one and the one made after the network returned.
        assertEquals(2, hits.get("/a").get());
        assertEquals(BODY, read(fileOf("r1")));
    }

    @Test
    public void a410CountsAsFinishedWithAnEmptyFile() throws Exception {
        String a = serve("/a", (exchange, hit) -> reply(exchange, 410, ""));
        send(initialize("r1", "client", a));
        awaitComplete("r1");

        // A 410 is reported as full progress, 1.0.
        assertEquals(1.0, toClient("roster:entry:progress").getDouble("progress"), 0);
        RosterEntry entry = stored("r1").entries.get(0);
        assertEquals(410, entry.statusCode);
        assertEquals(3, entry.getState());
        // The entry is finished even though its file is empty.
        assertEquals(0, entry.file.length());
    }

    @Test
    public void atMostHalfTheProcessorsDownloadAtOnce() throws Exception {
        // Half the processor count rounded up: 8 processors give (8 + 1) / 2 = 4, 5 give 3, and 1
        // gives 1.
        int limit = (Runtime.getRuntime().availableProcessors() + 1) / 2;
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        // Two more entries than the limit, so at least two must wait for a free slot.
        String[] urls = new String[limit + 2];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = serve("/e" + i, (exchange, hit) -> {
                // Records the largest number of handlers running at once.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    // Every handler blocks here until release, so running counts the downloads
                    // that are in progress at the same time.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                running.decrementAndGet();
                reply(exchange, 200, BODY);
            });
        }
        send(initialize("r1", "client", urls));
        await("the first downloads", () -> running.get() == limit);
        // Gives an extra download 300 ms to start, if the limit were not kept, before running is
        // checked again.
        Thread.sleep(300);
        assertEquals(limit, running.get());
        release.countDown();
        awaitComplete("r1");
        assertEquals(limit, most.get());
    }

    @Test
    public void cleanRemovesOrphanedEntriesAndTheirResponses() throws Exception {
        String a = serve("/a", (exchange, hit) -> reply(exchange, 200, BODY));
        send(initialize("r1", "client", a));
        awaitComplete("r1");
        File file = fileOf("r1");
        // The roster's row goes without its entries (as when the app is stopped in a wipe).
        DbHelper.instance.getWritableDatabase().delete("r", null, null);

        // Clean must drop the entries whose roster row is gone, along with their response files.
        send("{\"name\":\"roster:clean\",\"dest\":\"shell\"}");
        try (android.database.Cursor rv = DbHelper.instance.getReadableDatabase().rawQuery("SELECT i FROM rv", null)) {
            assertEquals(0, rv.getCount());
        }
        assertFalse(file.exists());
    }
}
