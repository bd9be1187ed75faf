/*
 * Drives audiobook playback end to end under Robolectric. A loopback HttpServer serves an openbook
 * manifest and two silent 30 s WAV parts, and messages reach the shell through AppHarness as the
 * pages would send them. PacedAudioTrack accepts audio only as fast as the test clock advances, so
 * player positions grow with simulated time. await moves the main looper in 20 ms steps and sleeps
 * briefly so the player threads keep up, and run is a fixed-length wait built on it. Each test
 * then checks player states, positions, messages delivered back to the bifocal view, saved
 * positions and session behaviour, and stop tears down the service and server afterwards.
 */
package com.brivavan.mobile.android.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaLibraryService.LibraryParams;
import androidx.media3.session.SessionCommand;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.audio.BroadcastReceiver_MediaButton;
import com.brivavan.mobile.android.nautilus.audio.Milestone;
import com.brivavan.mobile.android.nautilus.audio.MilestoneAction;
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import unnamed.AppPrefs;
import unnamed.MessageBus;
import unnamed.NautilusMediaPlayer;
import unnamed.PlaybackState;
import unnamed.StorageEntry;

/** [audio] Audiobook playback: the service as the app binds it, the session, sources, media keys, the audio proxy, milestones. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTest.PacedAudioTrack.class)
public class AudioTest {
    /** The host's audio output: it takes audio at the pace of the (test) clock, as a device plays it. */
    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack {
        /**
         * The real track, read for its format and sample rate when sizing writes.
         */
        @RealObject AudioTrack track;
        /**
         * Milliseconds played in earlier play spans; since is the clock time the current span
         * began, or -1 while not playing.
         */
        long playedMs;
        long since = -1;
        /**
         * Bytes accepted since the last flush.
         */
        long written;

        /**
         * Closed spans plus the open one: playedMs 1000, since 5000 and a clock of 5300 give 1300.
         */
        long played() {
            return playedMs + (since < 0 ? 0 : SystemClock.elapsedRealtime() - since);
        }

        /**
         * Lets a write through only up to what has been played plus 200 ms of headroom. At 8 kHz
         * mono 16-bit the frame is 2 bytes, so after 1000 ms the cap is 1200 * 8000 / 1000 * 2 =
         * 19200 bytes; with 19000 written, an offer of 4096 is cut to 200. A negative room becomes
         * 0, and the count is rounded down to whole frames before it is added to written.
         */
        int room(int size) {
            int frame = track.getFormat().getFrameSizeInBytes();
            long cap = (played() + 200) * track.getSampleRate() / 1000 * frame;
            int n = (int) Math.max(0, Math.min(size, cap - written));
            n -= n % frame;
            written += n;
            return n;
        }

        @Implementation
        protected void play() {
            // The clock starts only if it is not already running, so a repeated play keeps the
            // current span.
            super.play();
            if (since < 0) since = SystemClock.elapsedRealtime();
        }

        @Implementation
        protected void native_pause() {
            // Folds the running span into playedMs and stops the clock.
            playedMs = played();
            since = -1;
        }

        @Implementation
        protected void flush() {
            super.flush();
            // A flush restarts the budget from zero; if the track is playing, the new span starts
            // now.
            playedMs = 0;
            written = 0;
            if (since >= 0) since = SystemClock.elapsedRealtime();
        }

        @Implementation
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            // The write is offered only room(size) bytes, so it reports fewer bytes taken than
            // offered, as a full device buffer would.
            return super.native_write_byte(data, offset, room(size), format, blocking);
        }

        @Implementation
        protected int native_write_native_bytes(java.nio.ByteBuffer data, int position, int size, int format, boolean blocking) {
            return super.native_write_native_bytes(data, position, room(size), format, blocking);
        }
    }

    // Two parts of 30 s (quiet WAV files served on loopback); the server holds a position in part 2.
    static final String OPENBOOK = "{'title':'Alpha','titleId':'t1','format':'audiobook','scope':'book-1','contributors':[{'name':'Ann'}],"
            + "'spine':[{'path':'Part01.wav','duration':30000},{'path':'Part02.wav','duration':30000}],"
            + "'chapters':[{'title':'One','spineIndex':0,'positionMillis':0},{'title':'Two','spineIndex':1,'positionMillis':0}],"
            + "'possession':{'position':{'spineIndex':1,'offset':1000,'updatedAt':5}}}";

    /**
     * requests records every path asked for, so a test can check which URL a relative path
     * resolved to.
     */
    HttpServer server;
    String base;
    /**
     * Maps a request path to its body; a path missing here is answered with 404. Both collections
     * are written on the server's thread and read on the test's.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    NautilusApp app;

    /** A WAV file of ms milliseconds of quiet 8 kHz mono 16-bit PCM. */
    static byte[] wav(int ms) {
        // 8000 samples per second at 2 bytes each is 16000 bytes per second, 16 bytes per ms:
        // 30000 ms give 480000 data bytes.
        int data = 16 * ms;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        // The RIFF size counts everything after this field: 4 bytes of WAVE, 24 of fmt chunk with
        // its header, and 8 of data header, hence 36 plus the data.
        le(out, 36 + data, 4);
        out.writeBytes("WAVEfmt ".getBytes());
        // fmt chunk: size 16, PCM format 1, one channel, 8000 Hz, 16000 bytes per second, 2-byte
        // blocks, 16 bits per sample.
        le(out, 16, 4); le(out, 1, 2); le(out, 1, 2); le(out, 8000, 4); le(out, 16000, 4); le(out, 2, 2); le(out, 16, 2);
        out.writeBytes("data".getBytes());
        le(out, data, 4);
        // Zero samples are silence in signed 16-bit PCM.
        out.writeBytes(new byte[data]);
        return out.toByteArray();
    }

    /**
     * Writes the n low bytes of v, least significant first: 16000 (0x3E80) with n 4 gives 0x80,
     * 0x3E, 0, 0.
     */
    static void le(ByteArrayOutputStream out, int v, int n) {
        for (int i = 0; i < n; i++) out.write((v >> (8 * i)) & 0xff);
    }

    @Before
    public void serve() throws Exception {
        app = AppHarness.app();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        // The fixtures use single quotes for readability; the manifest is served as real JSON.
        files.put("/book/openbook.json", OPENBOOK.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        files.put("/book/Part01.wav", wav(30000));
        files.put("/book/Part02.wav", wav(30000));
    }

    @After
    public void stop() {
        // The session id is process-wide in media3: the next test's service needs this one released.
        if (app.mediaService != null) app.mediaService.onDestroy();
        server.stop(0);
    }

    /** Runs the app (main looper, clock, player threads) until the condition holds; false after 20 s of app time. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        return condition.getAsBoolean();
    }

    /**
     * Each false check idles the looper once, so run(2000) counts down from 100 and advances
     * exactly 100 steps of 20 ms; a remainder below 20 ms is dropped.
     */
    static void run(long ms) throws InterruptedException {
        long[] left = {ms / 20};
        await(() -> left[0]-- <= 0);
    }

    /**
     * Builds one title as single-quoted JSON, which the JSONObject parser accepts; more is spliced
     * in before paths, so it is empty or starts with a comma. Both paths point at
     * dir/openbook.json on the loopback server.
     */
    String title(String id, String name, String dir, String more) {
        return "{'id':'" + id + "','title':'" + name + "','creator':'Ann','format':'audiobook','cover':'" + base + "c.jpg'" + more
                + ",'paths':{'open':'" + base + dir + "/openbook.json','openbook':'" + base + dir + "/openbook.json'}}";
    }

    /**
     * Beta points at dir none, where the server has no files; Alpha points at the served book and
     * expires ten days from now.
     */
    void titles() {
        AppHarness.fromPage("{'name':'title:list:playable','dest':'shell','titles':[" + title("t2", "Beta", "none", "")
                + "," + title("t1", "Alpha", "book", ",'expireTime':" + (System.currentTimeMillis() + 10 * 86400000L)) + "]}");
        // substring(1) drops the title's opening brace so its fields join name and dest in one
        // object.
        AppHarness.fromPage("{'name':'title:info','dest':'shell'," + title("t1", "Alpha", "book", "").substring(1));
    }

    /** The book opened in the bifocal view, which then says its audio proxy is ready. */
    NautilusMediaPlayer openBook() throws Exception {
        // Launches, sends the titles, opens the served book in the bifocal view, has the proxy
        // report ready, then waits until the player is prepared.
        AppHarness.launch(AppHarness.launcherIntent());
        titles();
        AppHarness.fromPage("{'name':'bifocal:view:open','dest':'shell','format':'audiobook','url':'" + base
                + "book/','openbookURL':'" + base + "book/openbook.json'}");
        proxy("ready", "");
        NautilusMediaPlayer player = app.mediaService.audioPlayer;
        assertTrue(await(() -> player.playerState == PlaybackState.STATE_PREPARED));
        return player;
    }

    /**
     * source bifocal makes AppHarness hand the message to the bifocal view's interface; fields
     * must be empty or start with a comma.
     */
    static void proxy(String name, String fields) {
        AppHarness.fromPage("{'name':'audioproxy:" + name + "','dest':'shell','source':'bifocal'" + fields + "}");
    }

    /**
     * The last message of that name delivered to the bifocal view, or null.
     */
    JSONObject toBifocal(String name) {
        return AppHarness.last(app.bifocalWebView, name);
    }

    boolean is(NautilusMediaPlayer player, PlaybackState state) throws InterruptedException {
        return await(() -> player.playerState == state);
    }

    JSONObject savedPosition() throws Exception {
        // book-1 is the scope in OPENBOOK; this fails if nothing was saved under it.
        List<StorageEntry> saved = app.bankStore.query("book-1", "possession:position");
        return new JSONObject(saved.get(0).values.get("possession:position"));
    }

    static <T> T get(ListenableFuture<T> future) throws Exception {
        // Waiting through await keeps the main looper running while the future completes.
        assertTrue(await(future::isDone));
        return future.get();
    }

    @Test
    public void serviceIsBoundWithItsPlayerAndSessionTakesAnEarlyKeyAndIsTornDown() throws Exception {
        // Set before the launch, so the test sees the app hand a key received before binding over
        // to the service.
        app.lastKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        AppHarness.launch(AppHarness.launcherIntent());
        NautilusMediaLibraryService service = app.mediaService;
        assertTrue(app.isMediaServiceBound());
        assertNull("the early key is handed over", app.lastKeyEvent);
        assertTrue(app.playRequested);

        ExoPlayer exo = (ExoPlayer) service.audioPlayer.player;
        assertEquals(15000, exo.getSeekBackIncrement());
        assertEquals(15000, exo.getSeekForwardIncrement());
        assertEquals(C.AUDIO_CONTENT_TYPE_SPEECH, exo.getAudioAttributes().contentType);
        assertEquals(C.USAGE_MEDIA, exo.getAudioAttributes().usage);
        assertSame(service.audioPlayer, service.mediaSession.getPlayer());
        assertEquals(app.getString(R.string.app_name), service.mediaSession.getId());
        assertNotNull(service.mediaSession.getSessionActivity());
        // This extra keeps the skip-to-next slot reserved in the session's controls.
        assertTrue(service.mediaSession.getSessionExtras().getBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT"));

        // Counted first, so destroy has to remove exactly one subscription.
        int subscriptions = MessageBus.instance.subscriptions.size();
        service.onDestroy();
        assertNull(service.mediaSession);
        assertEquals("no more audioproxy messages", subscriptions - 1, MessageBus.instance.subscriptions.size());
    }

    @Test
    public void browserGetsTheRootTheTitlesSortedAndSearchesAndABookThatCannotLoadGivesNothing() throws Exception {
        AppHarness.launch(AppHarness.launcherIntent());
        titles();
        MediaBrowser browser = get(new MediaBrowser.Builder(app, app.mediaService.mediaSession.getToken()).buildAsync());

        LibraryResult<MediaItem> root = get(browser.getLibraryRoot(null));
        assertEquals("ROOT", root.value.mediaId);
        assertEquals(LibraryResult.RESULT_SUCCESS, get(browser.subscribe("ROOT", null)).resultCode);
        assertEquals(2, root.params.extras.getInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"));

        // Alpha comes first though Beta was listed first.
        ImmutableList<MediaItem> children = get(browser.getChildren("ROOT", 0, 10, null)).value;
        assertEquals("RESUME|t1", children.get(0).mediaId);
        assertEquals("RESUME|t2", children.get(1).mediaId);
        // Alpha's subtitle comes from its expireTime ten days ahead; Beta, with none, shows its
        // creator.
        assertEquals("Due in 10 days", children.get(0).mediaMetadata.subtitle.toString());
        assertEquals("Ann", children.get(1).mediaMetadata.subtitle.toString());

        get(browser.search("ALP", null));
        // ALP matches only Alpha, so the title search does not depend on case.
        ImmutableList<MediaItem> found = get(browser.getSearchResult("ALP", 0, 10, null)).value;
        assertEquals(1, found.size());
        assertEquals("RESUME|t1", found.get(0).mediaId);
        Bundle artist = new Bundle();
        artist.putString(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE);
        // Both titles have creator Ann, so the artist search for an finds both.
        artist.putString(MediaStore.EXTRA_MEDIA_ARTIST, "an");
        LibraryParams byArtist = new LibraryParams.Builder().setExtras(artist).build();
        get(browser.search("x", byArtist));
        assertEquals(2, get(browser.getSearchResult("x", 0, 10, byArtist)).value.size());

        // Beta's manifest lives under none, which the server answers with 404, so the offline
        // toast shows and nothing is queued.
        browser.setMediaItem(new MediaItem.Builder().setMediaId("RESUME|t2")
                .setRequestMetadata(new MediaItem.RequestMetadata.Builder().setExtras(new Bundle()).build()).build());
        assertTrue(await(() -> app.getString(R.string.auto_audio_error_offline).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, app.mediaService.audioPlayer.getMediaItemCount());
        browser.release();
    }

    @Test
    public void controllerPlaysATitleFromItsSavedPositionChangesSpeedPausesAndStops() throws Exception {
        AppHarness.launch(AppHarness.launcherIntent());
        titles();
        NautilusMediaPlayer player = app.mediaService.audioPlayer;
        MediaController controller = get(new MediaController.Builder(app, app.mediaService.mediaSession.getToken()).buildAsync());
        // Alpha plays from the server's position: part index 1 at offset 1000.
        controller.setMediaItem(new MediaItem.Builder().setMediaId("RESUME|t1").build());
        controller.prepare();
        controller.play();
        assertTrue(is(player, PlaybackState.STATE_STARTED));
        assertEquals("Part02.wav", player.lastSource);
        assertEquals(1, app.currentOpenbook.spineIndex);
        long position = player.getCurrentPosition();
        // Cumulative position is the 30000 ms of part 1, the 1000 ms offset, then whatever has
        // played since.
        assertTrue("cumulative " + position, position >= 31000 && position < 33000);

        float speed = player.requestedSpeed;
        get(controller.sendCustomCommand(new SessionCommand("nautilus.speed.up", Bundle.EMPTY), Bundle.EMPTY));
        assertEquals(speed + 0.1f, player.requestedSpeed, 0.001f);
        assertTrue(await(() -> player.player.getPlaybackParameters().speed == player.requestedSpeed));
        assertEquals(player.requestedSpeed, AppPrefs.prefs.getFloat("rate", 0), 0.001f);
        assertTrue(player.getCurrentMediaItem().mediaMetadata.subtitle.toString().startsWith("Speed "));
        long before = player.player.getCurrentPosition();
        get(controller.sendCustomCommand(new SessionCommand("nautilus.skip.fwd", Bundle.EMPTY), Bundle.EMPTY));
        // Skip forward moves at least the 15 s increment.
        assertTrue(player.player.getCurrentPosition() >= before + 15000);
        assertTrue(await(() -> player.player.isPlaying()));

        controller.pause();
        assertTrue(is(player, PlaybackState.STATE_PAUSED));
        // Pausing saves the position, still in part index 1.
        assertEquals(1, savedPosition().getInt("spineIndex"));
        controller.stop();
        assertTrue(is(player, PlaybackState.STATE_STOPPED));
        controller.release();
    }

    @Test
    public void bifocalProxyPlaysAPartReportsSeeksClampedPausesSavesAndSetsTheRate() throws Exception {
        NautilusMediaPlayer player = openBook();
        assertTrue(app.bifocalReady);
        // Plays from the start of Part02; the path is relative to the book's URL.
        proxy("play", ",'path':'Part02.wav','ms':0");
        assertTrue(is(player, PlaybackState.STATE_STARTED));
        assertTrue("relative path resolved against the book", requests.contains("/book/Part02.wav"));
        assertEquals("part index at the boundary", 1, app.currentOpenbook.spineIndex);
        // Waits for a position report that says playing and is at least 1 s into Part02.
        assertTrue("reported while playing", await(() -> AppHarness.delivered(app.bifocalWebView).stream().anyMatch(m ->
                m.optString("name").equals("audioproxy:position") && m.optBoolean("playing") && m.optLong("ms") >= 1000
                        && m.optString("path").equals("Part02.wav"))));
        long cumulative = player.getCurrentPosition();
        // Part02 starts at 30000 ms, so its first seconds give cumulative positions from 31000.
        assertTrue("cumulative " + cumulative, cumulative >= 31000 && cumulative < 45000);

        // A negative seek is clamped to 0 and playback carries on.
        proxy("seek", ",'ms':-500");
        assertTrue(await(() -> player.pausePosition == 0 && player.player.getCurrentPosition() < 500));
        assertTrue(await(() -> player.player.isPlaying()));

        proxy("pause", "");
        assertTrue(is(player, PlaybackState.STATE_PAUSED));
        assertFalse(toBifocal("audioproxy:position").getBoolean("playing"));
        assertEquals(1, savedPosition().getInt("spineIndex"));

        proxy("configure", ",'rate':1.5");
        assertTrue(await(() -> player.player.getPlaybackParameters().speed == 1.5f));
    }

    @Test
    public void anotherTitleByTheSameAuthorPlaysItsOwnBook() throws Exception {
        // The open book has no title, and Beta has the same author.
        files.put("/book/openbook.json", OPENBOOK.replace("'title':'Alpha',", "").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // A second book with scope book-2 and its own parts under /two.
        files.put("/two/openbook.json", OPENBOOK.replace("book-1", "book-2").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        files.put("/two/Part01.wav", wav(30000));
        files.put("/two/Part02.wav", wav(30000));
        NautilusMediaPlayer player = openBook();
        // Replaces the playable list with Beta alone, pointing at the second book.
        AppHarness.fromPage("{'name':'title:list:playable','dest':'shell','titles':[" + title("t2", "Beta", "two", "") + "]}");
        MediaController controller = get(new MediaController.Builder(app, app.mediaService.mediaSession.getToken()).buildAsync());
        controller.setMediaItem(new MediaItem.Builder().setMediaId("RESUME|t2").build());
        controller.prepare();
        controller.play();
        assertTrue(is(player, PlaybackState.STATE_STARTED));
        // Scope book-2 shows Beta loaded its own manifest rather than reusing the open book.
        assertEquals("book-2", app.currentOpenbook.scope);
        controller.release();
    }

    @Test
    public void aPartEndsIntoTheNextAndTheLastPartEndsTheTitle() throws Exception {
        NautilusMediaPlayer player = openBook();
        // One second before the end of Part01, so playback runs into Part02.
        proxy("play", ",'path':'Part01.wav','ms':29000");
        assertTrue(await(() -> "Part02.wav".equals(player.lastSource) && player.playerState == PlaybackState.STATE_STARTED));
        assertEquals(1, app.currentOpenbook.spineIndex);
        // Part02 begins at a cumulative 30000 ms.
        assertTrue(player.getCurrentPosition() >= 30000);

        // The same last second, now in the last part, so its end ends the title.
        proxy("seek", ",'ms':29000");
        assertTrue(await(() -> toBifocal("audioproxy:ended") != null));
        assertEquals(PlaybackState.STATE_STOPPED, player.playerState);
    }

    @Test
    public void aPartThatFailsToLoadIsReportedThenTheNextPlayPlaysUntilTheServiceIsDestroyed() throws Exception {
        NautilusMediaPlayer player = openBook();
        // Removing the part makes the server answer 404.
        files.remove("/book/Part01.wav");
        proxy("play", ",'path':'Part01.wav','ms':0");
        assertTrue(await(() -> toBifocal("audioproxy:error") != null));

        // Restored, the same play request now loads.
        files.put("/book/Part01.wav", wav(30000));
        proxy("play", ",'path':'Part01.wav','ms':0");
        assertTrue(is(player, PlaybackState.STATE_STARTED));
        app.mediaService.onDestroy();
        // Counted after destroy, so any later increase would come from a report sent after it.
        long reports = AppHarness.delivered(app.bifocalWebView).stream().filter(m -> m.optString("name").equals("audioproxy:position")).count();
        Thread.sleep(1500); // the position timer ticks each second of real time
        AppHarness.settle();
        assertEquals("no reports after destroy", reports, AppHarness.delivered(app.bifocalWebView).stream().filter(m -> m.optString("name").equals("audioproxy:position")).count());
    }

    @Test
    public void streamingOfflineFailsWithTheOfflineMessage() throws Exception {
        NautilusMediaPlayer player = openBook();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app is offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        proxy("play", ",'path':'Part02.wav','ms':0");
        assertTrue(await(() -> app.getString(R.string.auto_audio_error_offline).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(await(() -> toBifocal("audioproxy:error") != null));
    }

    @Test
    public void eachMediaKey() throws Exception {
        NautilusMediaPlayer player = openBook();
        BroadcastReceiver_MediaButton receiver = new BroadcastReceiver_MediaButton();
        // keys and states are parallel: each key and the state the player must reach after it.
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PAUSE,
                KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PLAY};
        PlaybackState[] states = {PlaybackState.STATE_STARTED, PlaybackState.STATE_PAUSED, PlaybackState.STATE_STARTED,
                PlaybackState.STATE_STARTED, PlaybackState.STATE_STARTED, PlaybackState.STATE_PAUSED,
                PlaybackState.STATE_PAUSED, PlaybackState.STATE_STOPPED, PlaybackState.STATE_STARTED};
        long[] from = {0, 0, 0, 15000, 0, 0, 0, 0, 0};
        for (int i = 0; i < keys.length; i++) {
            // Start position per key, so each key's movement is measured on its own.
            long start = player.player.getCurrentPosition();
            receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keys[i])));
            PlaybackState state = states[i];
            assertTrue("key " + i, is(player, state));
            run(200);
            long moved = player.player.getCurrentPosition() - start;
            // Next while playing moves at least 15 s; while paused, at index 6, it must not move.
            if (keys[i] == KeyEvent.KEYCODE_MEDIA_NEXT) assertTrue("next " + i + " " + moved, state == PlaybackState.STATE_PAUSED ? moved == 0 : moved >= 15000);
            // Previous goes back 15 s; the bound allows for the run(200) of playback after it.
            if (keys[i] == KeyEvent.KEYCODE_MEDIA_PREVIOUS) assertTrue("previous " + moved, moved <= -13000);
        }
        run(500);
        // Stopping for the URL of the part now playing stops the player.
        app.stopAudioFor(base + "book/" + player.lastSource);
        assertTrue("eject", is(player, PlaybackState.STATE_STOPPED));
    }

    @Test
    public void aTransientInterruptionRewindsTwoSeconds() throws Exception {
        NautilusMediaPlayer player = openBook();
        // Starts 5 s into Part01 and plays a second before the interruption.
        proxy("play", ",'path':'Part01.wav','ms':5000");
        assertTrue(is(player, PlaybackState.STATE_STARTED));
        run(1000);
        // The listener of the app's last focus request, driven directly as the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        run(500);
        long interrupted = player.player.getCurrentPosition();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(await(() -> player.pausePosition > 0));
        // Regaining focus resumes two seconds before the interrupted position, within 100 ms.
        assertEquals(interrupted - 2000, player.pausePosition, 100);
    }

    @Test
    public void milestonesFireByPositionAndByTimeAndTheSleepTimerIsCleared() throws Exception {
        NautilusMediaPlayer player = openBook();
        proxy("play", ",'path':'Part01.wav','ms':0");
        assertTrue(is(player, PlaybackState.STATE_STARTED));
        run(2000);
        // A sleep point 600 ms ahead of the current cumulative position.
        long sleepAt = player.getCurrentPosition() + 600;
        proxy("configure", ",'sleepAtPosition':" + sleepAt);
        assertTrue("its timeline starts when it is set", app.mediaService.milestoneManager.milestones.get(0).isInitialized());
        assertTrue("sleep timer by position", is(player, PlaybackState.STATE_PAUSED));
        assertTrue(player.getCurrentPosition() >= sleepAt);

        // Set and then cleared; the echo to the bifocal view carries null.
        proxy("configure", ",'sleepAtPosition':9000");
        proxy("configure", ",'sleepAtPosition':null");
        JSONObject cleared = toBifocal("audioproxy:configure");
        assertTrue(cleared.isNull("sleepAtPosition"));
        assertTrue(app.mediaService.milestoneManager.milestones.isEmpty());
        proxy("play", "");
        // From about 2600 ms, seven seconds of play pass the cleared 9000 mark, so still playing
        // shows the sleep point is gone.
        run(7000);
        assertEquals(PlaybackState.STATE_STARTED, player.playerState);

        // A milestone by time: pause after 2000 ms of playback.
        app.mediaService.addMilestone(new Milestone("later", Collections.emptyList(), Collections.emptyList(), 2000,
                new MilestoneAction(true, false, Collections.emptyList(), null)));
        long start = player.getCurrentPosition();
        assertTrue("by time", is(player, PlaybackState.STATE_PAUSED));
        assertTrue(player.getCurrentPosition() - start >= 2000);
    }
}
