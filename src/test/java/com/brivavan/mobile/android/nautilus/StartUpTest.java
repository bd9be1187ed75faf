/*
 * Robolectric tests of the app's start and of what it keeps across a restart: the default cookie
 * handler, media service and network callback it installs, the bank store read and written by
 * shell messages, version migration of rosters, first-install tracking, crash logging and
 * network-state messages. Most tests launch the main activity through AppHarness, drive the app
 * with page messages built by shell(), and then read what reached a web view with delivered().
 * restart() models a second process. It builds a new HostApp on the old app's base context, so
 * storage, preferences and the log file carry over while in-memory state is built again.
 */
package com.brivavan.mobile.android.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AppPrefs;
import unnamed.DiagnosticLog;
import unnamed.Roster;
import unnamed.StorageEntry;

/** [start-up] The app's start, the bank, the log, crash reporting, preferences, network state, cookies. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    /**
     * Every helper below goes through this, so each acts on whatever app AppHarness currently
     * holds.
     */
    private static NautilusApp app() {
        return AppHarness.app();
    }

    /** A new process over the same storage: a new app is made and started, with its web views. */
    private static NautilusApp restart() {
        // Runs the old app's pending work before a new app is built over the same storage.
        AppHarness.settle();
        NautilusApp old = app();
        HostApp app = new HostApp();
        // Application.attach is not public API, so it is called by reflection; the old base
        // context gives the new app the same files, preferences and databases.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ClassParameter.from(Context.class, old.getBaseContext()));
        // onCreate runs the start-up path under test, ensureWebViews then makes the views that
        // message delivery needs, and the final settle runs what both queued.
        app.onCreate();
        app.ensureWebViews();
        AppHarness.settle();
        return app;
    }

    /**
     * org.json accepts the single-quoted, unquoted-key text the tests write; name and dest 'shell'
     * are added so the app takes it as a page message addressed to itself.
     */
    private static void shell(String name, String json) throws Exception {
        AppHarness.fromPage(new JSONObject(json).put("name", name).put("dest", "shell"));
    }

    /**
     * Keeps, in delivery order, only the messages with the given name; a message without a name
     * gives an empty string and never matches.
     */
    private static List<JSONObject> delivered(WebView view, String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : AppHarness.delivered(view)) {
            if (name.equals(message.optString("name"))) found.add(message);
        }
        return found;
    }

    /**
     * Reads the whole diagnostic.log in the app's files directory as UTF-8; if the file is missing
     * the read throws and the test fails.
     */
    private static String logText() throws Exception {
        return new String(Files.readAllBytes(new File(app().getFilesDir(), "diagnostic.log").toPath()),
                StandardCharsets.UTF_8);
    }

    /**
     * Gives the value of key from the first entry the bank store returns for scope and key, or
     * null when there is none; any later entries are ignored.
     */
    private static String stored(String scope, String key) {
        List<StorageEntry> entries = app().bankStore.query(scope, key);
        return entries.isEmpty() ? null : entries.get(0).values.get(key);
    }

    /**
     * Robolectric shadow of the connectivity service, used to set the active network and to reach
     * the registered callbacks.
     */
    private static ShadowConnectivityManager network() {
        return shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    @Test
    public void startUpInstallsItsPartsAndPowerSaveAndSettingsChangesResendTheTraits() throws Exception {
        AppHarness.launch(AppHarness.launcherIntent());
        NautilusApp app = app();
        // The app's cookie handler must be the process default so that java.net requests use it;
        // the last test depends on this.
        assertSame(app.cookieHandler, CookieHandler.getDefault());
        assertNotNull("media service bound", app.mediaService);
        // The registered callback must be of the app's own callback type, not just any callback.
        assertTrue(network().getNetworkCallbacks().stream().anyMatch(c -> c instanceof unnamed.NetworkCallback));

        // Each count is taken just before a change, so the asserts measure only what that change
        // adds.
        int traits = delivered(app.clientWebView, "platform:traits").size();
        // One power-save broadcast must add two traits messages, one from the app and one from the
        // activity, so the expected count is the earlier count plus 2.
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        AppHarness.settle();
        assertEquals("power save: the app's and the activity's", traits + 2,
                delivered(app.clientWebView, "platform:traits").size());
        traits = delivered(app.clientWebView, "platform:traits").size();
        // A font-scale change reported through the content resolver adds exactly one traits
        // message.
        app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.FONT_SCALE), null);
        AppHarness.settle();
        assertEquals("settings", traits + 1, delivered(app.clientWebView, "platform:traits").size());
    }

    @Test
    public void restartRestoresTitleTitleListDeviceIdAndSentryChipAndDropsSessionCookies() throws Exception {
        AppHarness.launch(AppHarness.launcherIntent());
        String deviceId = app().deviceId;
        assertNotNull(deviceId);
        // The device id is written to the log as "user id: " followed by the id.
        assertTrue(logText().contains("user id: " + deviceId));
        // Makes t1 the current title with its openbook path; after the restart its id, title and
        // openbookUri must all come back.
        shell("title:info", "{id:'t1', title:'First', paths:{openbook:'http://127.0.0.1:1/t1/openbook.json'}}");
        JSONArray titles = new JSONArray("[{id:'t1', title:'First'}, {id:'t2', title:'Second'}]");
        // The playable list is stored in the nautilus scope as one string holding a JSON array of
        // two titles; after the restart it gives two titles, and findTitle resolves t2.
        AppHarness.fromPage(new JSONObject().put("name", "bank:write").put("dest", "shell")
                .put("scope", "nautilus").put("key", "title:list:playable").put("value", titles.toString()));
        // After the restart the chip is read back through getSentryChip.
        shell("bank:write", "{scope:'nautilus', key:'sentry.chip', value:'chip-7'}");
        CookieManager cookies = CookieManager.getInstance();
        // session=1 has no expiry and must be gone after the restart; kept=2 carries an expiry, so
        // exactly "kept=2" remains.
        cookies.setCookie("http://127.0.0.1/", "session=1");
        cookies.setCookie("http://127.0.0.1/", "kept=2; Expires=Fri, 01 Jan 2100 00:00:00 GMT");

        NautilusApp restarted = restart();
        assertEquals(deviceId, restarted.deviceId);
        assertEquals("t1", restarted.currentTitle.id);
        assertEquals("First", restarted.currentTitle.title);
        assertEquals("http://127.0.0.1:1/t1/openbook.json", restarted.currentTitle.openbookUri);
        assertEquals(2, restarted.playableTitles.getTitles().size());
        assertEquals("Second", restarted.findTitle("t2").title);
        assertEquals("chip-7", restarted.getSentryChip());
        assertEquals("kept=2", cookies.getCookie("http://127.0.0.1/"));
    }

    @Test
    public void versionMigrationWipesOldRostersOnceAndTheStartCleansInvalidOnes() throws Exception {
        // Makes three rosters: dewey and title-map are valid and other is invalid; the start
        // removes the invalid one, and the version steps remove dewey and then title-map.
        for (String[] r : new String[][] {{"dewey", "valid"}, {"title-map", "valid"}, {"other", "invalid"}}) {
            Roster roster = new Roster();
            roster.rosterId = r[0] + "-1";
            roster.group = r[0];
            roster.health = r[1];
            app().bankStore.saveRoster(roster);
        }
        // A stored version of 100000 is below both step thresholds, so both steps are due; commit
        // writes it before the restart reads it.
        AppPrefs.prefs.edit().putLong("v", 100000L).commit();
        // With no active network the app sees itself as offline.
        network().setActiveNetworkInfo(null);

        // Offline: only the step for before 108000 runs; the title-map step waits for the network.
        restart();
        List<String> left = new ArrayList<>();
        for (Roster roster : app().bankStore.getRosters(null, null, false)) left.add(roster.group);
        // dewey went with the first step and other went as invalid, which leaves only title-map.
        assertEquals(Collections.singletonList("title-map"), left);
        // The stored version rises only to 108000, so the title-map step is still due at the next
        // start.
        assertEquals(108000L, AppPrefs.prefs.getLong("v", 0L));

        // Online: the title-map step runs and the new version is stored.
        network().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        restart();
        // Once online, the title-map rosters are gone and the version reaches 118000.
        assertEquals(0, app().bankStore.findAll("title-map").size());
        assertEquals(118000L, AppPrefs.prefs.getLong("v", 0L));
    }

    @Test
    public void firstInstallTimeIsStoredOnceAndAChangeIsFlaggedUntilTheBankIsWiped() throws Exception {
        // Changes in place the package info that the app reads at start, so each restart sees the
        // new first-install time.
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        info.firstInstallTime = 5000L;
        restart();
        // The first time seen, 5000, is stored as the string "5000" and nothing is flagged.
        assertEquals("5000", stored("shell", "firstInstallTime"));
        assertFalse(app().installTimeChanged);

        info.firstInstallTime = 6000L;
        // 6000 differs from the stored 5000, so the flag is set while the stored value stays 5000.
        restart();
        assertTrue(app().installTimeChanged);
        assertEquals("5000", stored("shell", "firstInstallTime"));

        // Wiping the whole bank clears the flag.
        shell("bank:wipe:all", "{source:'client'}");
        assertFalse(app().installTimeChanged);
    }

    @Test
    public void bankRoundTripAndWipe() throws Exception {
        AppHarness.launch(AppHarness.launcherIntent());
        WebView client = app().clientWebView;
        // Two writes to a.k: the later value, 2, is the one read back.
        shell("bank:write", "{scope:'a', key:'k', value:'1'}");
        shell("bank:write", "{scope:'a', key:'k', value:'2'}");
        // A write with no value keeps the key, and it reads back as JSON null.
        shell("bank:write", "{scope:'a', key:'none'}");
        // The chip goes to the nautilus scope, so scope a holds only k and none, giving a length
        // of 2.
        shell("bank:write", "{scope:'nautilus', key:'sentry.chip', value:'chip-7'}");
        assertEquals("chip-7", app().getSentryChip());
        // The answer goes to the client view, the source named in the request.
        shell("bank:read", "{source:'client', scopes:['a']}");
        JSONObject a = AppHarness.last(client, "bank:read").getJSONObject("scopes").getJSONObject("a");
        assertEquals("2", a.getString("k"));
        assertTrue(a.has("none") && a.isNull("none"));
        assertEquals(2, a.length());

        // After the wipe, scope a reads as an empty object, and both the sentryChip field and
        // getSentryChip give null.
        shell("bank:wipe:all", "{source:'client'}");
        shell("bank:read", "{source:'client', scopes:['a']}");
        assertEquals(0, AppHarness.last(client, "bank:read").getJSONObject("scopes").getJSONObject("a").length());
        assertNull(app().sentryChip);
        assertNull(app().getSentryChip());
    }

    @Test
    public void bankReadOfSeveralScopesAnswersTheRequestingView() throws Exception {
        AppHarness.launch(AppHarness.launcherIntent());
        shell("bank:write", "{scope:'a', key:'x', value:'1'}");
        shell("bank:write", "{scope:'b', key:'y', value:'2'}");
        // With source bifocal, the answer must reach the book view only, not the client.
        AppHarness.fromPage("{name:'bank:read', dest:'shell', source:'bifocal', scopes:['a', 'b', 'empty']}");
        assertNull(AppHarness.last(app().clientWebView, "bank:read"));
        JSONObject scopes = AppHarness.last(app().bifocalWebView, "bank:read").getJSONObject("scopes");
        assertEquals("1", scopes.getJSONObject("a").getString("x"));
        assertEquals("2", scopes.getJSONObject("b").getString("y"));
        assertEquals(1, scopes.getJSONObject("b").length());
        // A scope with no entries still appears in the answer, as an empty object.
        assertEquals(0, scopes.getJSONObject("empty").length());
    }

    @Test
    public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
        // The current default handler is saved here and put back in finally, so later tests keep
        // it.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // A recording handler is installed before the restart, and the app's handler must pass the
        // error on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        try {
            restart();
            RuntimeException boom = new RuntimeException("boom in worker");
            Thread worker = new Thread(() -> {
                throw boom;
            }, "worker-1");
            worker.start();
            // The bounded join keeps a worker that never ends from hanging the test.
            worker.join(10000);
            // The error reaches the earlier handler exactly once, as the very same object.
            assertEquals(Collections.singletonList(boom), handedOn);
            // The log entry is the thread-name line followed by the exception's class and message.
            assertTrue(logText().contains("Uncaught exception in thread worker-1\njava.lang.RuntimeException: boom in worker"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void networkInfoForWifiThenNoNetworkIsSentOnlyWhenItChanges() throws Exception {
        AppHarness.launch(AppHarness.launcherIntent());
        WebView client = app().clientWebView;
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes Wi-Fi the active network; the capabilities built below are then handed to the
        // callbacks directly.
        network().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network wifi = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        network().setNetworkCapabilities(wifi, capabilities);
        int before = delivered(client, "network:info").size();

        // The same capabilities go to every callback twice; an unchanged state must produce one
        // message, so the count rises by 1.
        for (int i = 0; i < 2; i++) {
            for (ConnectivityManager.NetworkCallback callback : network().getNetworkCallbacks()) {
                callback.onCapabilitiesChanged(wifi, capabilities);
            }
            AppHarness.settle();
        }
        List<JSONObject> sent = delivered(client, "network:info");
        assertEquals("unchanged state sent once", before + 1, sent.size());
        JSONObject info = sent.get(sent.size() - 1);
        assertTrue(info.getBoolean("reachable"));
        assertFalse(info.getBoolean("metered"));
        assertEquals("wifi", info.getString("connection"));

        // Losing Wi-Fi with no active network must report reachable false and carry no connection
        // key.
        network().setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : network().getNetworkCallbacks()) callback.onLost(wifi);
        AppHarness.settle();
        info = AppHarness.last(client, "network:info");
        assertFalse(info.getBoolean("reachable"));
        assertFalse(info.has("connection"));

        // Asked for, the unchanged state is sent again.
        shell("network:info", "{source:'client'}");
        // The count is before plus 1 for Wi-Fi, 1 for the loss and 1 for the request, so before +
        // 3.
        assertEquals(before + 3, delivered(client, "network:info").size());
    }

    @Test
    public void javaNetRequestsShareTheWebViewsCookies() throws Exception {
        // Port 0 lets the system pick a free port; the handler echoes back the Cookie header it
        // received and sets server=2.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // String.valueOf turns a missing header into the text "null", so a request without
            // cookies fails the equality check below.
            byte[] body = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Set-Cookie", "server=2; Path=/");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data";
            // The cookie is set only in the web view's CookieManager; the java.net request must
            // still carry it.
            CookieManager.getInstance().setCookie(url, "page=1");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                assertEquals("page=1", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // The server's Set-Cookie must also land in the web view's cookie store.
            assertTrue(CookieManager.getInstance().getCookie(url).contains("server=2"));
        } finally {
            // Stopped in finally with no delay, so a failed assert does not leave the server
            // running.
            server.stop(0);
        }
    }
}
