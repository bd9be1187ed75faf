/*
 * Sends the web client's shell commands through the bridge and checks what each one does, using
 * Robolectric shadows: speech, haptics, diagnostics, settings screens, choosers, shortcuts,
 * playable titles and the activity queue. start launches the main screen and opens a loopback HTTP
 * server. The server serves the `files` map on GET, records every other request's JSON body in
 * `posted` and answers it with `status`. The helpers send commands, run the main looper until a
 * condition holds, and read the log, the started activities and the queued records. stop releases
 * the media service and stops the server.
 */
package com.brivavan.mobile.android.nautilus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.ui.Activity_Diagnostics;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import unnamed.ActivityQueue;
import unnamed.ActivityRecord;
import unnamed.NautilusMediaPlayer;
import unnamed.PlaybackState;

/** [commands] The web client's other commands, through the bridge as the client sends them. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    /**
     * The application launched in start; tests read its controllers, web views, vibrator and
     * activity queue.
     */
    NautilusApp app;
    HttpServer server;
    String url;
    /**
     * The status code answered to every non-GET request. It is 503 by default, so activity posts
     * fail until a test sets 200. It is volatile because the server's threads read it while the
     * test thread writes it.
     */
    volatile int status = 503;
    /**
     * Each POSTed body, in arrival order. The server's threads write it and the test thread polls
     * it, hence the copy-on-write list.
     */
    final List<JSONObject> posted = new CopyOnWriteArrayList<>();
    /**
     * Request path to body for GET; a path with no entry gets 404 and no body.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/activity";
        // One handler for every path: GET reads `files`, and any other method is taken as a POST
        // of one JSON object.
        server.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("GET")) {
                byte[] body = files.get(exchange.getRequestURI().getPath());
                // A length of -1 tells HttpServer that no body follows, which matches the 404 case
                // where nothing is written.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) out.write(body);
                }
                return;
            }
            try {
                // A body that is not a JSON object throws here, so it is never added to posted and
                // no status is sent for it.
                posted.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // Each test starts from a launched main screen. Clearing the started activities afterwards
        // makes a test's first started() return only what its own command opened.
        AppHarness.launch(AppHarness.launcherIntent());
        app = AppHarness.app();
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void stop() {
        // The session id is process-wide in media3: the next test's service needs this one released.
        if (app.mediaService != null) app.mediaService.onDestroy();
        server.stop(0);
    }

    /**
     * Commands are written with single quotes and turned into JSON here, so no value in a command
     * can hold an apostrophe.
     */
    static void send(String json) {
        AppHarness.fromPage(json.replace('\'', '"'));
    }

    /** Runs the main looper, without moving its clock, until the condition holds (at most 10 s). */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The 10 ms sleep gives the server's and the app's other threads time to post their
        // results to the main looper before the next idle.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /**
     * True if any captured log entry has exactly this tag and a message containing the text.
     */
    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals(tag) && item.msg.contains(text)) return true;
        }
        return false;
    }

    /**
     * Pops the next activity the app started, or null when it started none since the last call.
     */
    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Fails unless the intent is a chooser, then returns the intent it wraps.
     */
    static Intent inner(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void speechSpeaksWithItsValuesReportsToItsSourceAndCancelStops() throws Exception {
        // Registers a voice that the speak command can then select by name.
        ShadowTextToSpeech.addVoice(new Voice("en-x", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        // parameters comes first: the engine is made here and replies go to the given source,
        // bifocal.
        send("{'name':'speechproxy:parameters','dest':'shell','source':'bifocal'}");
        send("{'name':'speechproxy:speak','dest':'shell','source':'bifocal','text':'Hello','pitch':1.5,'rate':0.5,'volume':0.25,'voice':{'name':'en-x'}}");
        TextToSpeech tts = app.speechController.textToSpeech;
        assertEquals("Hello", shadowOf(tts).getLastSpokenText());
        assertEquals("en-x", shadowOf(tts).getCurrentVoice().getName());
        // Pitch and rate reach the engine's own params scaled by 100 (1.5 gives 150, 0.5 gives
        // 50), while volume travels as a float in the parameters of the speak call.
        Bundle engine = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, engine.getInt("pitch"));
        assertEquals(50, engine.getInt("rate"));
        assertEquals(0.25f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
        // The utterance's start and end events are sent back to the bifocal view, its source.
        assertTrue(await(() -> AppHarness.last(app.bifocalWebView, "speechproxy:end") != null));
        assertNotNull(AppHarness.last(app.bifocalWebView, "speechproxy:start"));

        send("{'name':'speechproxy:cancel','dest':'shell','source':'bifocal'}");
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void speechWithoutParametersFailsAndResetsAndMissingValuesAreOne() throws Exception {
        // speak without a prior parameters fails with an error log entry naming a
        // NullPointerException and leaves no engine behind.
        send("{'name':'speechproxy:speak','dest':'shell','text':'Hi'}");
        assertTrue(logged("ERROR", "11003 java.lang.NullPointerException"));
        assertNull(app.speechController.textToSpeech);
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // With no source the controller falls back to bifocal. Missing pitch, rate and volume all
        // count as 1, which is 100 for the scaled values and 1f for volume.
        send("{'name':'speechproxy:parameters','dest':'shell'}");
        assertEquals("bifocal", app.speechController.source);
        send("{'name':'speechproxy:speak','dest':'shell','text':'Hi'}");
        Bundle engine = ReflectionHelpers.getField(app.speechController.textToSpeech, "mParams");
        assertEquals(100, engine.getInt("pitch"));
        assertEquals(100, engine.getInt("rate"));
        assertEquals(1f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
    }

    @Test
    public void eachHapticVibratesItsPatternAndNothingWithoutAVibrator() {
        // Names and patterns pair by index. Each pattern is a start delay followed by alternating
        // on and off times in ms: notify:success waits 0, vibrates 25, pauses 80 and vibrates 25.
        String[] names = {"notify:success", "notify:warning", "notify:error", "impact:light", "impact:medium", "impact:heavy"};
        long[][] patterns = {{0, 25, 80, 25}, {0, 25, 120, 100}, {0, 100, 120, 100}, {0, 25}, {0, 50}, {0, 100}};
        for (int i = 0; i < names.length; i++) {
            send("{'name':'haptic:" + names[i] + "','dest':'shell'}");
            assertArrayEquals(names[i], patterns[i], shadowOf(app.vibrator).getPattern());
        }
        // With no vibrator, the recorded pattern stays that of impact:heavy, the last haptic
        // before it, which shows nothing new was vibrated.
        shadowOf(app.vibrator).setHasVibrator(false);
        send("{'name':'haptic:impact:light','dest':'shell'}");
        assertArrayEquals(patterns[5], shadowOf(app.vibrator).getPattern());
    }

    @Test
    public void diagnosticsEmailTheLogOrSayItIsEmptyShowTheScreenAndRecordClientErrors() throws Exception {
        // The mail text is the given body, a blank line and then the diagnostic log, which already
        // holds the APP STARTED entry from the launch.
        send("{'name':'diagnostics:log:email','dest':'shell','toAddress':'help@example.org','subject':'Log','body':'See below'}");
        Intent mail = inner(started());
        assertEquals("help@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("See below\n\n"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("APP STARTED"));

        // Once the log file is gone, the email command shows the empty-log toast and starts
        // nothing.
        assertTrue(new File(app.getFilesDir(), "diagnostic.log").delete());
        send("{'name':'diagnostics:log:email','dest':'shell','toAddress':'help@example.org'}");
        assertEquals(app.getString(R.string.diagnostics_log_empty), ShadowToast.getTextOfLatestToast());
        assertNull(started());

        send("{'name':'diagnostics:show','dest':'shell'}");
        assertEquals(Activity_Diagnostics.class.getName(), started().getComponent().getClassName());

        // A client error is logged under EXCEPTION with the web view's and the connection's user
        // agents, followed by the error object as a DiagnosticEvent.
        send("{'name':'diagnostics:client:error','dest':'shell','error':{'message':'boom'}}");
        assertTrue(logged("EXCEPTION", "UA=" + app.clientWebView.getUserAgent() + ", Connection UA=" + app.getUserAgent()));
        assertTrue(logged("EXCEPTION", "unnamed.DiagnosticEvent: {\"message\":\"boom\"}"));
    }

    @Test
    public void platformSettingsOpenEachScreenWithTheFallbacksOfOlderApiLevels() {
        String details = "android.settings.APPLICATION_DETAILS_SETTINGS";
        // Each row is the SDK level, the settings name, the expected action and the expected data
        // (null for none). At 25, app-notifications falls back to the app details screen with a
        // package URI. Network opens the internet panel at 29 and the wireless settings at 28.
        // Unknown names such as other go to app details.
        String[][] cases = {
                {"35", "app-notifications", "android.settings.APP_NOTIFICATION_SETTINGS", null},
                {"25", "app-notifications", details, "package:" + app.getPackageName()},
                {"35", "app-geolocation-permissions", "android.settings.LOCATION_SOURCE_SETTINGS", null},
                {"29", "network", "android.settings.panel.action.INTERNET_CONNECTIVITY", null},
                {"28", "network", "android.settings.WIRELESS_SETTINGS", null},
                {"35", "app-language", "android.settings.APP_LOCALE_SETTINGS", "package:" + app.getPackageName()},
                {"35", "app", details, "package:" + app.getPackageName()},
                {"35", "other", details, "package:" + app.getPackageName()}};
        // SDK_INT is a static shared by later tests in the process, so the finally block restores
        // it even when an assertion fails.
        int sdk = Build.VERSION.SDK_INT;
        try {
            for (String[] c : cases) {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.parseInt(c[0]));
                send("{'name':'diagnostics:platform-settings','dest':'shell','settings':'" + c[1] + "'}");
                Intent intent = started();
                assertEquals(c[0] + " " + c[1], c[2], intent.getAction());
                assertEquals(c[1], c[3], intent.getDataString());
                // Each settings intent carries FLAG_ACTIVITY_NEW_TASK.
                assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void emailAndDictionaryOpenTheirChoosersAndTheDictionaryIsDismissedToItsSource() throws Exception {
        // The email command opens a chooser around a SENDTO to mailto:, with the recipient as a
        // one-element array.
        send("{'name':'email','dest':'shell','to':'a@example.org','subject':'Hi','body':'Text'}");
        Intent mail = inner(started());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("a@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));

        // define wraps PROCESS_TEXT with the phrase under both query and EXTRA_PROCESS_TEXT. The
        // chooser title is the default title, a space and the phrase. The source view then gets
        // ui:dictionary:dismiss from shell.
        send("{'name':'ui:dictionary:define','dest':'shell','source':'bifocal','phrase':'ocean'}");
        Intent chooser = started();
        Intent define = inner(chooser);
        assertEquals(Intent.ACTION_PROCESS_TEXT, define.getAction());
        assertEquals("ocean", define.getStringExtra("query"));
        assertEquals("ocean", define.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
        assertEquals(app.getString(R.string.default_define_chooser_title) + " ocean",
                chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("shell", AppHarness.last(app.bifocalWebView, "ui:dictionary:dismiss").getString("source"));
    }

    @Test
    public void shortcutsReplaceTheDynamicShortcutsEachOpeningTheMainScreen() {
        ShortcutManager manager = app.getSystemService(ShortcutManager.class);
        send("{'name':'nav:shortcuts','dest':'shell','shortcuts':[{'title':'Shelf','type':'shelf'},{'title':'Holds','type':'holds'}]}");
        assertEquals(2, manager.getDynamicShortcuts().size());

        // The second list replaces the first. The untitled entry is skipped and logged under
        // SHORTCUT, and the remaining one keeps its list index, 1, as its id.
        send("{'name':'nav:shortcuts','dest':'shell','shortcuts':[{'title':'','type':'x'},{'title':'Search','type':'search'}]}");
        List<ShortcutInfo> shortcuts = manager.getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals("1", shortcuts.get(0).getId());
        assertEquals("Search", shortcuts.get(0).getShortLabel().toString());
        Intent intent = shortcuts.get(0).getIntent();
        assertEquals(Activity_Main.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("search", intent.getStringExtra("shortcut"));
        assertTrue(logged("SHORTCUT", "3019"));

        // A command with no shortcuts list leaves the current dynamic shortcuts as they are.
        send("{'name':'nav:shortcuts','dest':'shell'}");
        assertEquals(1, manager.getDynamicShortcuts().size());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = AudioTest.PacedAudioTrack.class) // audio at the pace of the test clock
    public void titlesSetTheCurrentOneReplaceThePlayableListAndABackgroundFailureStopsPlayingAudio() throws Exception {
        // The server root, so the openbook and the audio parts resolve against the same loopback
        // server.
        String base = url.replace("activity", "");
        String title = "{'id':'t1','title':'Alpha','format':'audiobook','paths':{'open':'" + base + "openbook.json','openbook':'"
                + base + "openbook.json'}}";
        // The second list replaces the first rather than adding to it, leaving one title.
        send("{'name':'title:list:playable','dest':'shell','titles':[" + title + ",{'id':'t2','title':'Beta'}]}");
        send("{'name':'title:list:playable','dest':'shell','titles':[" + title + "]}");
        assertEquals(1, app.playableTitles.getTitles().size());
        // title:info carries the title's fields at its top level. substring(1) drops the title
        // object's opening brace so its fields splice into the command.
        send("{'name':'title:info','dest':'shell'," + title.substring(1));
        assertEquals("t1", app.currentTitle.id);

        // While no audio plays, a background failure is not logged under TITLE.
        send("{'name':'title:open:background:failure','dest':'shell','reason':'denied'}");
        assertFalse("nothing while no audio plays", logged("TITLE", "denied"));

        // Two parts of 30 s of quiet 8 kHz mono 16-bit PCM.
        byte[] wav = new byte[44 + 480000];
        // Canonical 44-byte WAV header. 480000 data bytes are 30 s × 8000 samples × 2 bytes. The
        // RIFF size is 36 plus the data size. The byte rate is 16000, which is 8000 × 2, with a
        // block align of 2 and 16 bits per sample.
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + 480000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(480000);
        // Both parts serve the same bytes, and the spine gives each one 30000 ms, matching the
        // WAV's length.
        files.put("/Part01.wav", wav);
        files.put("/Part02.wav", wav);
        files.put("/openbook.json", ("{'title':'Alpha','titleId':'t1','format':'audiobook','scope':'book-1','spine':"
                + "[{'path':'Part01.wav','duration':30000},{'path':'Part02.wav','duration':30000}]}")
                .replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // Opening the bifocal view as an audiobook with the openbook URL, followed by
        // audioproxy:ready, gives the media service a player for the title.
        send("{'name':'bifocal:view:open','dest':'shell','format':'audiobook','url':'" + base + "','openbookURL':'" + base + "openbook.json'}");
        send("{'name':'audioproxy:ready','dest':'shell','source':'bifocal'}");
        NautilusMediaPlayer player = app.mediaService.audioPlayer;
        // playing rather than await, because the paced audio track only consumes data as the
        // looper's clock moves.
        assertTrue(playing(player::hasActiveState));
        send("{'name':'audioproxy:play','dest':'shell','source':'bifocal','path':'Part02.wav','ms':0}");
        assertTrue(playing(() -> player.playerState == PlaybackState.STATE_STARTED && player.player.isPlaying()));

        // Now that audio is playing, the same failure stops the player and logs its reason.
        send("{'name':'title:open:background:failure','dest':'shell','reason':'denied'}");
        assertTrue(playing(() -> player.playerState == PlaybackState.STATE_STOPPED));
        assertFalse(player.player.isPlaying());
        assertTrue(logged("TITLE", "title:open:background:failure  denied"));
    }

    /** Runs the app, its clock and the player's threads until the condition holds (at most 20 s of app time). */
    static boolean playing(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 20 ms of app time bound the wait at 20 s. The 2 ms real sleep lets the
        // player's threads run between rounds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        return condition.getAsBoolean();
    }

    /**
     * The queued record for the id, read under the queue's monitor, or null once the queue has
     * removed it.
     */
    ActivityRecord record(String id) {
        synchronized (app.activityQueue) {
            return app.activityQueue.tasks.get(id);
        }
    }

    @Test
    public void activityDispatchMergesTheRecordWithTheQueuedOneAndSendsIt() throws Exception {
        // The 503 reply fails the first send, so the record stays with one attempt. The posted
        // body holds the record's fields but not the routing fields name, dest and source.
        send("{'name':'dervish:activity:dispatch','dest':'shell','source':'client','id':'a1','url':'" + url + "','read':1,'page':1}");
        assertTrue(await(() -> posted.size() == 1 && record("a1").attempts == 1));
        JSONObject first = posted.get(0);
        assertEquals(1, first.getInt("page"));
        assertFalse(first.has("name") || first.has("dest") || first.has("source"));

        // A second dispatch with the same id merges into the queued record: read comes from the
        // first and page from the second. The 200 reply then removes the record.
        status = 200;
        send("{'name':'dervish:activity:dispatch','dest':'shell','source':'client','id':'a1','url':'" + url + "','page':2}");
        assertTrue(await(() -> record("a1") == null));
        JSONObject merged = posted.get(1);
        assertEquals(1, merged.getInt("read"));
        assertEquals(2, merged.getInt("page"));
        assertEquals("a1", merged.getString("id"));
    }

    @Test
    public void failedActivityBacksOffFromTheMinimumToTheMaximumAndIsFlushedWhenTheNetworkComesBack() throws Exception {
        ActivityQueue queue = app.activityQueue;
        send("{'name':'dervish:activity:dispatch','dest':'shell','id':'b1','url':'" + url + "'}");
        ActivityRecord record = record("b1");
        // Expected waits after each failed attempt: they double from 5 s and stop at 60 s, giving
        // 5, 10, 20, 40, 60, 60.
        long[] delays = {5000, 10000, 20000, 40000, 60000, 60000};
        for (int i = 0; i < delays.length; i++) {
            int attempts = i + 1;
            // A pending retry shows as a queue message with what 0 and the record as its object.
            assertTrue(await(() -> posted.size() == attempts && record.attempts == attempts && queue.hasMessages(0, record)));
            // Advancing 1 ms short of the delay leaves the retry pending, and the last 1 ms fires
            // it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delays[i] - 1));
            assertTrue("waits " + delays[i], queue.hasMessages(0, record));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        // The first send plus six retries make 7 posts, and a further retry is already scheduled.
        assertTrue(await(() -> posted.size() == 7 && queue.hasMessages(0, record)));

        status = 200;
        // Simulates the network coming back: the active network gets internet capability and every
        // registered callback hears of it, iterating over a copy of the callback list.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
        }
        // The flush sends the record an eighth time. Success removes it and leaves no retry
        // pending.
        assertTrue(await(() -> record("b1") == null));
        assertEquals(8, posted.size());
        assertFalse(queue.hasMessages(0, record));
    }

    @Test
    public void pendingReportsTheListedActivitiesStillQueuedAndNoneWithoutAList() throws Exception {
        // c1 fails once and stays queued.
        send("{'name':'dervish:activity:dispatch','dest':'shell','id':'c1','url':'" + url + "'}");
        assertTrue(await(() -> record("c1").attempts == 1));
        // The reply to the client lists only the requested ids still queued: c1 but not c2.
        send("{'name':'dervish:activity:pending','dest':'shell','source':'client','activities':['c1','c2']}");
        JSONObject reply = AppHarness.last(app.clientWebView, "dervish:activity:pending");
        assertEquals("[\"c1\"]", reply.getJSONArray("activities").toString());

        // Without an activities list, the reply to bifocal holds an empty array.
        send("{'name':'dervish:activity:pending','dest':'shell','source':'bifocal'}");
        reply = AppHarness.last(app.bifocalWebView, "dervish:activity:pending");
        assertEquals(0, reply.getJSONArray("activities").length());
    }
}
