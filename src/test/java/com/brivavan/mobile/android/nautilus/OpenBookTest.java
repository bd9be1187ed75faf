/*
 * Tests how the app opens an audiobook from its openbook data, using a local HTTP server that
 * serves one JSON document per book directory and logs each request's path with its Cookie header.
 * Before each test, serve() registers "book" under scope "book-1" with expiry 0 and takes the app
 * from AppHarness. Each test drives the app with page messages, then calls settle() so the main
 * looper and the media service's executor both run. It then checks the current book and title, the
 * saved openbook url, the web view's url, the player's item and the bank. Part requests (.mp3) are
 * held open until stop() releases the latch.
 */
package com.brivavan.mobile.android.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.webkit.CookieManager;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaController;

import com.google.common.util.concurrent.ListenableFuture;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import unnamed.AppPrefs;
import unnamed.BookSession;
import unnamed.PossessionPosition;
import unnamed.StorageEntry;

/** [openbook] The open book: bifocal:view:open, the openbook data, the current book and title, the start position. */
@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {
    // The openbook data as the app reads it (README); %1$s is the server's base url, %2$s the book's
    // directory there, %3$s its scope, %4$s its expiry.
    static final String OPENBOOK = "{'title':'The Test Book','titleId':'t-1','format':'audiobook','scope':'%3$s',"
            + "'access':'loan','libraryUrl':'%1$slibrary/%2$s','expiry':%4$s,'contributors':[{'name':'A. Writer'}],"
            + "'spine':[{'path':'part1.mp3','duration':60000},{'path':'part2.mp3','duration':30000}],"
            + "'chapters':[{'title':'One','spineIndex':0,'positionMillis':0},{'title':'Two','spineIndex':1,'positionMillis':0},"
            + "{'title':'Three','spineIndex':1,'positionMillis':10000}],"
            + "'possession':{'position':{'spineIndex':1,'offset':5000,'updatedAt':2000}}}";

    /**
     * Bound to an ephemeral port, so base is only known after create() returns.
     */
    HttpServer server;
    String base;
    /**
     * Request path to response body; a path missing here is answered with 404.
     */
    final Map<String, String> books = new ConcurrentHashMap<>();
    /**
     * Each entry is "path cookie". With no Cookie header the concatenation gives "path null", so
     * checks that ignore cookies match on the path prefix.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Released in stop(), which lets the handler threads holding .mp3 requests answer and end.
     */
    final CountDownLatch done = new CountDownLatch(1);
    NautilusApp app;

    @Before
    public void serve() throws Exception {
        // Port 0 asks the system for a free port; the next line reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request is logged before any wait, so asked() sees a part request while it is
            // still held.
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            if (path.endsWith(".mp3")) {
                // A part is held unanswered until the test ends: the player asked for it, and
                // playback itself is another issue's.
                try {
                    // The wait is bounded so a handler thread cannot hang past twenty seconds if
                    // the latch is never released.
                    done.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            String body = books.get(path);
            // A missing path gets 404 with length -1, meaning no body; a known one gets 200 with
            // its exact UTF-8 byte count.
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        // A cached pool gives each exchange its own thread, so a held part request does not block
        // later openbook requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Registered after base is known, because the template embeds the server's url.
        book("book", "book-1", 0);
        app = AppHarness.app();
    }

    @After
    public void stop() {
        // The latch is released before the server stops, so held handlers finish instead of being
        // cut off mid-wait.
        done.countDown();
        server.stop(0);
    }

    void book(String dir, String scope, long expiry) {
        // Formats the template, then turns single quotes into double quotes to make valid JSON.
        // For example, book("book", "book-1", 0) is served at "/book/openbook.json" with
        // libraryUrl base + "library/book" and expiry 0.
        books.put("/" + dir + "/openbook.json", String.format(OPENBOOK, base, dir, scope, expiry).replace('\'', '"'));
    }

    /** The title of the book in dir, as the client lists and shows it. */
    String title(String dir) {
        // The title's openbook path is the book's openbook url, which is how an open of that
        // directory is linked to this title. Its id is "t-" plus the directory, for example
        // "t-book".
        return "{'id':'t-" + dir + "','title':'The Test Book','creator':'A. Writer','format':'audiobook','libraryUrl':'" + base
                + "library/" + dir + "','paths':{'openbook':'" + base + dir + "/openbook.json'}}";
    }

    /** Launches the app; the client lists the title of the book in "book" as playable. */
    void start() {
        AppHarness.launch(AppHarness.launcherIntent());
        AppHarness.fromPage("{'name':'title:list:playable','dest':'shell','source':'client','titles':[" + title("book") + "]}");
    }

    void open(String dir, boolean reload) throws Exception {
        // reload is written as a bare JSON boolean; open() with true is how a test asks for a
        // fresh load of the same url.
        AppHarness.fromPage("{'name':'bifocal:view:open','dest':'shell','source':'client','format':'book','url':'" + base + dir
                + "/','openbookURL':'" + base + dir + "/openbook.json','reload':" + reload + "}");
        settle();
    }

    /**
     * The position is a JSON document held as a string value. The callers' backslash-quote escapes
     * keep its quotes inside the outer message.
     */
    void bank(String scope, String position) {
        AppHarness.fromPage("{'name':'bank:write','dest':'shell','source':'client','scope':'" + scope
                + "','key':'possession:position','value':'" + position + "'}");
    }

    /** Settles the app, the media service's thread included. */
    static void settle() throws Exception {
        // Three rounds are run because work can pass back and forth between the main looper and
        // the media executor. An empty task is submitted and awaited so the work queued ahead of
        // it on the executor has been reached.
        for (int i = 0; i < 3; i++) {
            AppHarness.settle();
            if (AppHarness.app().mediaService != null) {
                AppHarness.app().mediaService.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            }
        }
        AppHarness.settle();
    }

    /** Waits (bounded) until the server was asked for that path (with those cookies). */
    boolean asked(String request) throws InterruptedException {
        // Up to 100 checks 50 ms apart, about five seconds. The sleep sits in the update clause,
        // so it only runs after a failed check.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            if (requests.stream().anyMatch(r -> r.startsWith(request))) return true;
        }
        return false;
    }

    /** The extras of the item the book was handed to the player with. */
    Bundle playerItem() {
        // Reads the player's current item; null here means the book was never handed to the
        // player, and the assertion reports that.
        MediaItem item = app.mediaService.audioPlayer.getCurrentMediaItem();
        assertNotNull("handed to the player", item);
        return item.mediaMetadata.extras;
    }

    JSONObject stored(String scope) throws Exception {
        // get(0) throws if the scope holds no stored position, so callers must only use this after
        // a position was written.
        List<StorageEntry> entries = app.bankStore.query(scope, "possession:position");
        return new JSONObject(entries.get(0).values.get("possession:position"));
    }

    @Test
    public void openingABookLoadsItWithTheCookiesMakesItCurrentAndPointsTheViewAndThePlayerAtIt() throws Exception {
        start();
        // The cookie is set after launch but before the open, so the openbook request must carry
        // it.
        CookieManager.getInstance().setCookie(base, "session=s1");
        open("book", false);

        BookSession book = app.currentOpenbook;
        assertEquals(base + "book/", book.url);
        // The exact match proves the openbook fetch carried the session cookie.
        assertTrue(requests.contains("/book/openbook.json session=s1"));
        assertEquals(base + "book/openbook.json", AppPrefs.loadOpenbookUrl(app));
        // The title whose openbook path is the book's becomes the current title, linked to it.
        assertEquals("t-book", app.currentTitle.id);
        assertSame(book, app.currentTitle.auxiliaryData);
        assertEquals(base + "book/", shadowOf(app.bifocalWebView).getLastLoadedUrl());
        Bundle item = playerItem();
        assertEquals("BIFOCAL", item.getString("itemType"));
        assertEquals("part1.mp3", item.getString("path"));
        // No bookmark is in the bank, so the open starts at the first part's beginning, not at the
        // openbook's synced position.
        assertEquals(0L, item.getLong("position"));
        // The part request also carries the cookie; it stays held by the server, so only the
        // request itself is checked.
        assertTrue(asked("/book/part1.mp3 session=s1"));
    }

    @Test
    public void theOpenbookDataGivesTheBooksValuesAndItsLocalBookmarkComesFromTheBank() throws Exception {
        start();
        // This local bookmark (spine 1, offset 7000, updatedAt 1000) is older than the openbook's
        // synced one (updatedAt 2000).
        bank("book-1", "{\\\"spineIndex\\\":1,\\\"offset\\\":7000,\\\"updatedAt\\\":1000}");
        open("book", false);

        BookSession book = app.currentOpenbook;
        assertEquals("The Test Book", book.title);
        assertEquals("A. Writer", book.contributors.get(0).name);
        assertEquals("t-1", book.titleId);
        assertEquals("book-1", book.scope);
        assertEquals("loan", book.access);
        assertEquals(base + "library/book", book.libraryUrl);
        assertEquals("part2.mp3", book.spine.get(1).path);
        // A part's start offset is the sum of the durations before it: part2 starts after part1's
        // 60000.
        assertEquals(60000L, book.spine.get(1).startOffset);
        // Total duration is 60000 + 30000 = 90000.
        assertEquals(90000L, book.duration);
        assertEquals("Three", book.chapters.get(2).title);
        assertTrue(book.isPlayable() && book.isAudiobook() && book.isMultiPart() && book.hasBackgroundSetting());
        assertFalse(book.isExpired() || book.isStale() || book.downloaded);
        // Chapter lookup at a boundary: a chapter starts at its own position.
        assertEquals(1, book.chapterIndexAt(1, 9999));
        assertEquals(2, book.chapterIndexAt(1, 10000));
        assertEquals(0, book.chapterIndexAt(0, 59999));
        PossessionPosition synced = book.getSyncedBookmark();
        assertEquals(5000L, synced.offset);
        assertEquals(2000L, synced.updatedAt);
        // A bifocal open starts at the local bookmark, even though the synced one is newer.
        Bundle item = playerItem();
        assertEquals("part2.mp3", item.getString("path"));
        assertEquals(7000L, item.getLong("position"));
    }

    @Test
    public void theSavedBookIsRestoredAtStartAndTheCurrentTitleLinksOrClearsIt() throws Exception {
        // The url is saved before launch, so the book comes from the saved preference and not from
        // a page message.
        AppPrefs.saveOpenbookUrl(app, base + "book/openbook.json");
        AppHarness.launch(AppHarness.launcherIntent());
        settle();

        BookSession book = app.currentOpenbook;
        assertEquals(base + "book/openbook.json", book.openbookUrl);
        assertTrue(book.isPlayable());
        // A title shown by the client is linked to the open book by its library url.
        AppHarness.fromPage(title("book").replace("/book/openbook", "/elsewhere/openbook")
                .replaceFirst("\\{", "{'name':'title:info','dest':'shell','source':'client',"));
        assertSame(book, app.currentTitle.auxiliaryData);
        // A nameless title clears title and book.
        AppHarness.fromPage("{'name':'title:info','dest':'shell','source':'client'}");
        assertNull(app.currentTitle);
        assertNull(app.currentOpenbook);
        assertNull(AppPrefs.loadOpenbookUrl(app));
    }

    @Test
    public void theMediaLibraryStartsAtTheNewerSyncedBookmarkAndKeepsItLocally() throws Exception {
        start();
        // This local bookmark's updatedAt 1000 is older than the synced 2000. The resume picks the
        // synced position (spine 1, offset 5000) and writes it back to the bank.
        bank("book-1", "{\\\"spineIndex\\\":0,\\\"offset\\\":1000,\\\"updatedAt\\\":1000}");
        MediaController controller = controller();
        assertEquals(5000L, resume(controller));

        assertEquals(5000L, stored("book-1").getLong("offset"));
        assertEquals(1, stored("book-1").getInt("spineIndex"));
        // The synced spine index 1 is why part2 is requested.
        assertTrue(asked("/book/part2.mp3"));
        assertEquals("RESUME", playerItem().getString("itemType"));
    }

    @Test
    public void anEqualSyncedBookmarkKeepsTheLocalOneAndAnIndexOutsideTheSpineStartsAtTheBeginning() throws Exception {
        start();
        MediaController controller = controller();
        // With both timestamps at 2000 the local bookmark wins, so playback starts at its 1000.
        bank("book-1", "{\\\"spineIndex\\\":0,\\\"offset\\\":1000,\\\"updatedAt\\\":2000}");
        assertEquals(1000L, resume(controller));
        assertEquals(1000L, stored("book-1").getLong("offset"));
        // The newer timestamp makes this local bookmark win, but the spine has only indices 0 and
        // 1. Index 2 therefore starts playback at 0.
        bank("book-1", "{\\\"spineIndex\\\":2,\\\"offset\\\":1000,\\\"updatedAt\\\":3000}");
        assertEquals(0L, resume(controller));
    }

    /** A media controller (Android Auto, a watch) connected to the app's media session. */
    MediaController controller() throws Exception {
        // Built against the service's session token. The connection completes during settle(),
        // before the future is read.
        ListenableFuture<MediaController> connecting =
                new MediaController.Builder(app, app.mediaService.mediaSession.getToken()).buildAsync();
        settle();
        return connecting.get(10, TimeUnit.SECONDS);
    }

    /** The controller resumes the title of the book in "book"; the position the player starts at. */
    long resume(MediaController controller) throws Exception {
        // The media id is "RESUME|" plus the title id "t-book" that start() listed.
        controller.setMediaItem(new MediaItem.Builder().setMediaId("RESUME|t-book").build());
        controller.prepare();
        settle();
        // The wrapped player's position is read, which is the position the resume started at.
        return app.mediaService.audioPlayer.getWrappedPlayer().getCurrentPosition();
    }

    @Test
    public void aRepeatedOpenKeepsTheBookAndAForcedReloadMakesANewOne() throws Exception {
        start();
        open("book", false);
        BookSession first = app.currentOpenbook;
        open("book", false);
        assertSame(first, app.currentOpenbook);
        // The repeated open without reload reused the book, so the openbook url was fetched only
        // once.
        assertEquals(1, requests.stream().filter(r -> r.startsWith("/book/openbook.json")).count());
        open("book", true);
        assertEquals(2, requests.stream().filter(r -> r.startsWith("/book/openbook.json")).count());
    }

    @Test
    public void aBookThatFailsToLoadIsReportedToTheClientAndNeverMadeCurrent() throws Exception {
        start();
        open("book", false);
        // "missing" has no entry in books, so its openbook request gets 404.
        open("missing", false);

        JSONObject failure = AppHarness.last(app.clientWebView, "bifocal:view:failure");
        assertEquals(base + "missing/openbook.json", failure.getJSONObject("error").getString("url"));
        assertEquals(404, failure.getJSONObject("error").getInt("httpStatusCode"));
        assertNull(app.currentOpenbook);
        assertNull(AppPrefs.loadOpenbookUrl(app));
        // The web view keeps the first book's url because the failed book was never shown.
        assertEquals(base + "book/", shadowOf(app.bifocalWebView).getLastLoadedUrl());
    }

    @Test
    public void anExpiredBookIsShownButNotPlayedAndIsLoadedAgainOnTheNextOpen() throws Exception {
        // An expiry of 1 is one the book reports as expired and stale.
        book("expired", "book-1", 1);
        // Launched without the title list, so no title is current for this open.
        AppHarness.launch(AppHarness.launcherIntent());
        open("expired", false);

        BookSession book = app.currentOpenbook;
        assertTrue(book.isExpired() && book.isStale());
        assertFalse(book.isPlayable());
        assertNull(app.mediaService.audioPlayer.getCurrentMediaItem());
        assertEquals(base + "expired/", shadowOf(app.bifocalWebView).getLastLoadedUrl());
        // A stale book is fetched again on a plain open, giving a new session object.
        open("expired", false);
        assertNotSame(book, app.currentOpenbook);
    }

    @Test
    public void aRefreshedSessionOfTheSameScopeKeepsTheListeningPositionAndAnotherScopeDoesNot() throws Exception {
        // A book without a library url is loaded again when the network is back.
        String path = "/nolib/openbook.json";
        book("nolib", "book-1", 0);
        // Renames the libraryUrl key to "x", so the loaded book has no library url.
        books.put(path, books.get(path).replace("\"libraryUrl\"", "\"x\""));
        start();
        open("nolib", false);
        BookSession first = app.currentOpenbook;
        PossessionPosition listened = new PossessionPosition("book-1", 1, 7000, 3000);
        // A listening position is put on the first session, to see whether a reload carries it
        // over.
        first.savedState = listened;

        // The network is back.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Gives the active network the internet capability, so the app sees the network as back.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        // The network:info message makes the app check the network; the book without a library url
        // is then loaded again.
        AppHarness.fromPage("{'name':'network:info','dest':'shell','source':'client'}");
        settle();
        assertNotSame(first, app.currentOpenbook);
        // The same object carries over because the reloaded book keeps scope "book-1".
        assertSame(listened, app.currentOpenbook.savedState);
        // The served data now has scope "book-2", so the next reload is of another scope.
        books.put(path, books.get(path).replace("book-1", "book-2"));
        AppHarness.fromPage("{'name':'network:info','dest':'shell','source':'client'}");
        settle();
        assertEquals("book-2", app.currentOpenbook.scope);
        assertNull(app.currentOpenbook.savedState);
    }
}
