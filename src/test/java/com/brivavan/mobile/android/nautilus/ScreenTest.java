/*
 * Robolectric tests that drive Activity_Main through its lifecycle, intents and back presses, and
 * through JSON messages that AppHarness.fromPage hands in as if a web page had sent them to
 * "shell". Each test then checks what came back: the latest message of a name delivered to the
 * client web view, the visibility of views, window and orientation settings, permission requests
 * or started activities. The helpers share the controller field, so start (or ready, which calls
 * it) must run before newIntent, stop or pause. Each helper calls AppHarness.settle after acting,
 * so assertions read state only after that call. After every test the media session is released.
 */
package com.brivavan.mobile.android.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import androidx.core.view.WindowInsetsControllerCompat;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/** [screen] Activity_Main: its start and stop, intents, back, views, surface, location and platform messages. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Set by start and null until then; newIntent and the tests that stop, pause or resume the
     * activity go through it.
     */
    private ActivityController<Activity_Main> controller;

    /** The media session's id is kept process-wide; the next test's service makes it again. */
    @After
    public void releaseMediaSession() {
        NautilusApp app = AppHarness.app();
        // Each link is checked in turn, so a test whose app has no media service or session simply
        // skips the release.
        if (app != null && app.mediaService != null && app.mediaService.mediaSession != null) app.mediaService.mediaSession.release();
    }

    /**
     * Robolectric's setup() takes the activity through create, start and resume before the harness
     * settles, so areas and receivers exist when the test looks.
     */
    private Activity_Main start(Intent intent) {
        controller = Robolectric.buildActivity(Activity_Main.class, intent).setup();
        AppHarness.settle();
        return controller.get();
    }

    /**
     * Sends environment:ready after the start; the nav test below shows that a nav message from a
     * page waits until this message arrives.
     */
    private Activity_Main ready() {
        Activity_Main activity = start(AppHarness.launcherIntent());
        AppHarness.fromPage("{\"name\":\"environment:ready\",\"dest\":\"shell\"}");
        return activity;
    }

    /**
     * The rest is spliced in raw right after "dest", so it must be empty or begin with a comma;
     * for example page("surface:orientation", ",\"orientation\":\"landscape\"") yields
     * {"name":"surface:orientation","dest":"shell","orientation":"landscape"}.
     */
    private static void page(String name, String rest) {
        AppHarness.fromPage("{\"name\":\"" + name + "\",\"dest\":\"shell\"" + rest + "}");
    }

    private static WebView client() {
        return AppHarness.app().clientWebView;
    }

    /**
     * The newest message of this name that reached the client web view, or null when none has;
     * several assertions rely on that null.
     */
    private static JSONObject last(String name) {
        return AppHarness.last(client(), name);
    }

    /**
     * Uses the controller from start, so it throws a NullPointerException if no activity was
     * started first.
     */
    private void newIntent(Intent intent) {
        controller.newIntent(intent);
        AppHarness.settle();
    }

    /** System back as the app ships (no enableOnBackInvokedCallback): the platform calls onBackPressed. */
    private static void back(Activity_Main activity) {
        activity.onBackPressed();
        AppHarness.settle();
    }

    @Test
    public void startShowsTheClientReportsTheAreasAndStopUndoesTheReceivers() throws Exception {
        Activity_Main activity = start(AppHarness.launcherIntent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clientHolder).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bifocalHolder).getVisibility());
        // The reported areas are in dp: the screen area's right edge must equal the root view's
        // width converted by the activity's own toDp.
        JSONObject areas = last("surface:areas").getJSONObject("areas");
        assertTrue(areas.has("screenArea") && areas.has("safeArea") && areas.has("immersiveArea"));
        assertEquals(activity.toDp(activity.rootView.getWidth()), areas.getJSONObject("screenArea").getInt("right"));
        assertTrue(registered(activity.downloadReceiver) && registered(activity.powerSaveReceiver));

        // Stopping must unregister both receivers and clear the app's clientStarted flag.
        controller.stop();
        assertFalse(registered(activity.downloadReceiver) || registered(activity.powerSaveReceiver));
        assertFalse(AppHarness.app().clientStarted);
    }

    private static boolean registered(Object receiver) {
        // Matched by identity against the receivers the shadow application holds, so only the
        // activity's own instances count.
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver == receiver) return true;
        }
        return false;
    }

    @Test
    public void eachIntentKindBecomesItsClientMessage() throws Exception {
        ready();
        // A search action turns its "query" extra into nav:search.
        newIntent(new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "moby"));
        assertEquals("moby", last("nav:search").getString("query"));

        // Play-from-search is only logged as not implemented, so the test looks for that log line
        // instead of a client message.
        newIntent(new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH").putExtra("query", "moby"));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) logged |= item.msg.contains("playFromQuery moby. Not implemented.");
        assertTrue(logged);

        // Marks an OAuth session as under way; delivering the callback URL must clear the flag
        // again.
        AppHarness.app().sessionActive = true;
        newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nautilus-auth://done?code=7")));
        assertEquals("nautilus-auth://done?code=7", last("ui:oauth:callback").getString("url"));
        assertFalse(AppHarness.app().sessionActive);

        // A link on the app's own host reaches the client as nav:go carrying only the path.
        newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.localhost/title/42")));
        assertEquals("/title/42", last("nav:go").getString("path"));

        newIntent(new Intent(Intent.ACTION_VIEW).putExtra("shortcut", "nav:holds"));
        assertNotNull(last("nav:holds"));
        newIntent(new Intent(Intent.ACTION_VIEW).putExtra("widget", 1));
        assertNotNull(last("nav:title"));
        // A shortcut value without the "nav:" prefix delivers nothing, so the number of delivered
        // messages stays the same.
        int count = AppHarness.delivered(client()).size();
        newIntent(new Intent(Intent.ACTION_VIEW).putExtra("shortcut", "holds"));
        assertEquals(count, AppHarness.delivered(client()).size());
    }

    @Test
    public void aNavMessageFromAPageIsHeldUntilReadyThenGoesToTheClient() throws Exception {
        // The nav:go comes from the bifocal page before environment:ready, so nothing reaches the
        // client until ready is sent.
        start(AppHarness.launcherIntent());
        AppHarness.fromPage("{\"name\":\"nav:go\",\"dest\":\"shell\",\"source\":\"bifocal\",\"path\":\"/holds\"}");
        assertNull(last("nav:go"));
        page("environment:ready", "");
        assertEquals("/holds", last("nav:go").getString("path"));
    }

    @Test
    public void backOnAWebPageSendsNavBackToTheClient() throws Exception {
        Activity_Main activity = ready();
        back(activity);
        assertNotNull(last("nav:back"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWalksTheAuthHistoryThenCancelsAndALocalPageClosesTheScreen() throws Exception {
        // With two history entries in the revealed auth view, the first back only calls goBack;
        // the second back sends auth:view:canceled instead.
        Activity_Main activity = ready();
        page("auth:view:open", ",\"url\":\"http://localhost:8080/a\"");
        page("auth:view:reveal", "");
        shadowOf(activity.authFragment.webView).pushEntryToHistory("http://localhost:8080/a");
        shadowOf(activity.authFragment.webView).pushEntryToHistory("http://localhost:8080/b");
        back(activity);
        assertEquals(1, shadowOf(activity.authFragment.webView).getGoBackInvocations());
        assertNull(last("auth:view:canceled"));
        back(activity);
        assertNotNull(last("auth:view:canceled"));

        // Once the auth view is concealed and the client shows a local asset page, back finishes
        // the screen instead of sending nav:back.
        page("auth:view:conceal", "");
        client().loadUrl("file:///android_asset/retrying.html");
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewsRevealConcealAndClear() throws Exception {
        Activity_Main activity = ready();
        page("bifocal:view:reveal", "");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bifocalHolder).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.clientHolder).getVisibility());
        // Clearing loads about:blank into the bifocal web view rather than hiding it.
        page("bifocal:view:clear", "");
        assertEquals("about:blank", shadowOf(AppHarness.app().bifocalWebView).getLastLoadedUrl());
        page("bifocal:view:conceal", "");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clientHolder).getVisibility());

        // Opening loads the URL while the fragment stays hidden; only reveal shows it and sets the
        // title from "text-title".
        page("auth:view:open", ",\"url\":\"http://localhost:8080/login\",\"text-title\":\"Sign in\",\"text-cancel\":\"Cancel\"");
        assertTrue(activity.authFragment.isHidden());
        assertEquals("http://localhost:8080/login", shadowOf(activity.authFragment.webView).getLastLoadedUrl());
        page("auth:view:reveal", "");
        assertTrue(activity.authFragment.isVisible());
        assertEquals("Sign in", activity.authFragment.titleView.getText().toString());
        // A touch listener is on the client web view only while the auth view is revealed, and
        // concealing removes it.
        assertNotNull(shadowOf(client()).getOnTouchListener());
        page("auth:view:conceal", "");
        assertTrue(activity.authFragment.isHidden());
        assertNull(shadowOf(client()).getOnTouchListener());
    }

    @Test
    public void surfaceTintOrientationAndKeepAwakeWhileABookIsRevealed() throws Exception {
        Activity_Main activity = ready();
        // The top's own "light" tint drives the status bar, while the navigation bar keeps the
        // overall "dark" tint.
        page("surface:tint", ",\"tint\":\"dark\",\"top\":{\"tint\":\"light\"}");
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
        assertTrue(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());

        page("surface:orientation", ",\"orientation\":\"landscape\"");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // Keep-screen-on and the idle timer come on only while a book-format bifocal view is
        // revealed, and concealing turns keep-screen-on off.
        page("bifocal:view:open", ",\"format\":\"book\"");
        page("bifocal:view:reveal", "");
        assertTrue(activity.rootView.getKeepScreenOn());
        assertNotNull(activity.idleTimer);
        page("bifocal:view:conceal", "");
        assertFalse(activity.rootView.getKeepScreenOn());
    }

    @Test
    public void aTintWithoutTopAppliesTheTintToBothBars() throws Exception {
        Activity_Main activity = ready();
        // The second tint has no top, so it overrides the earlier light tint on both bars.
        page("surface:tint", ",\"tint\":\"light\"");
        page("surface:tint", ",\"tint\":\"dark\"");
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
        assertFalse(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());
    }

    @Test
    public void theImmersiveAreaIsClampedToTheSafeAreaInMultiWindow() throws Exception {
        // The measurement view is inset by 40 px at each end. Outside multi-window the immersive
        // area still spans 0 to the root height, but in multi-window it follows the inset bounds;
        // with a bottom of 800 px it becomes toDp(40) to toDp(760).
        Activity_Main activity = ready();
        View measured = activity.measurementView;
        int bottom = measured.getBottom();
        measured.layout(0, 40, measured.getWidth(), bottom - 40);
        activity.reportAreas();
        AppHarness.settle();
        JSONObject immersive = last("surface:areas").getJSONObject("areas").getJSONObject("immersiveArea");
        assertEquals(0, immersive.getInt("top"));
        assertEquals(activity.toDp(activity.rootView.getHeight()), immersive.getInt("bottom"));

        shadowOf(activity).setInMultiWindowMode(true);
        measured.layout(0, 40, measured.getWidth(), bottom - 40);
        activity.reportAreas();
        AppHarness.settle();
        immersive = last("surface:areas").getJSONObject("areas").getJSONObject("immersiveArea");
        assertEquals(activity.toDp(40), immersive.getInt("top"));
        assertEquals(activity.toDp(bottom - 40), immersive.getInt("bottom"));
    }

    /**
     * The request code must be 2782. The permission is granted in the shadow before the callback,
     * so a later permission check agrees with the result passed in.
     */
    private void answerLocation(Activity_Main activity, int result) {
        assertEquals(2782, shadowOf(activity).getLastRequestedPermission().requestCode);
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(2782, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{result});
        AppHarness.settle();
    }

    @Test
    public void locationIsAskedForThenFound() throws Exception {
        Activity_Main activity = ready();
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.5);
        location.setLongitude(2.25);
        // Every provider gets the same last known location, so whichever provider the activity
        // asks returns 48.5, 2.25.
        for (String provider : manager.getAllProviders()) shadowOf(manager).setLastKnownLocation(provider, location);

        page("geolocation:coordinates", ",\"authorize\":true");
        answerLocation(activity, PackageManager.PERMISSION_GRANTED);
        JSONObject answer = last("geolocation:coordinates");
        assertEquals(48.5, answer.getDouble("latitude"), 0);
        assertEquals(2.25, answer.getDouble("longitude"), 0);
    }

    @Test
    public void locationDeniedNotAuthorizedOrWithoutAProvider() throws Exception {
        Activity_Main activity = ready();
        // The cases are: permission denied gives a failure; not authorized gives "required"; and
        // with every provider disabled, even a granted permission gives "location services
        // disabled".
        page("geolocation:coordinates", ",\"authorize\":true");
        answerLocation(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("authorization denied", last("geolocation:coordinates").getString("failure"));

        page("geolocation:coordinates", ",\"authorize\":false");
        assertEquals("required", last("geolocation:coordinates").getString("authorization"));

        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) shadowOf(manager).setProviderEnabled(provider, false);
        page("geolocation:coordinates", ",\"authorize\":true");
        answerLocation(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals("location services disabled", last("geolocation:coordinates").getString("failure"));
    }

    @Test
    public void platformTraitsReferrerAndStoreReview() throws Exception {
        // The referrer extra is a Uri, and the app reports it back as the session referrer.
        Activity_Main activity = start(AppHarness.launcherIntent().putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.example")));
        page("environment:ready", "");
        page("platform:traits", "");
        assertFalse(last("platform:traits").getBoolean("multiWindow"));

        // Only the requested keys get values: asking for "session" returns the referrer, while
        // asking for "install" alone leaves both keys null.
        page("platform:referrer", ",\"urls\":[\"session\"]");
        JSONObject urls = last("platform:referrer").getJSONObject("urls");
        assertEquals("android-app://com.example", urls.getString("session"));
        assertTrue(urls.isNull("install"));
        page("platform:referrer", ",\"urls\":[\"install\"]");
        urls = last("platform:referrer").getJSONObject("urls");
        assertTrue(urls.isNull("install") && urls.isNull("session"));

        // Registers a store activity so the review intent resolves; the started intent must carry
        // this package's id and target the store's package explicitly.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        store.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        page("feedback:store:review", "");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), started.getDataString());
        assertEquals("com.android.vending", started.getComponent().getPackageName());
    }

    @Test
    public void oauthRequestOpensItsUrlResumingWithoutACallbackCancelsAndAFinishingScreenOpensNoAuthView() throws Exception {
        Activity_Main activity = ready();
        page("ui:oauth:request", ",\"url\":\"https://auth.localhost/authorize\"");
        // The authorize URL is opened as a started activity, and the session is marked active.
        assertEquals("https://auth.localhost/authorize", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(AppHarness.app().sessionActive);
        // Resuming without a callback intent while a session is active is reported as
        // ui:oauth:canceled.
        controller.pause().resume();
        AppHarness.settle();
        assertNotNull(last("ui:oauth:canceled"));

        // A request without a URL starts no activity.
        page("ui:oauth:request", "");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A finishing screen opens no auth view.
        activity.finish();
        page("auth:view:open", ",\"url\":\"http://localhost:8080/a\"");
        assertNull(activity.authFragment);
    }

    @Test
    public void clientDimensionsFailurePageAndRelaunch() throws Exception {
        Activity_Main activity = ready();
        // The dimensions answer goes to the bifocal web view, not the client; its height is the
        // root height in dp.
        page("client:dimensions", "");
        JSONObject dimensions = AppHarness.last(AppHarness.app().bifocalWebView, "client:dimensions");
        assertEquals(activity.toDp(activity.rootView.getHeight()), dimensions.getInt("height"));

        page("client:view:failure", ",\"error\":\"net::ERR\"");
        // The failure page is loaded as base64 data, decoded here with flag 0 (Base64.DEFAULT) and
        // checked for a heading.
        assertTrue(new String(Base64.decode(shadowOf(client()).getLastLoadData().data, 0)).contains("<h1>"));
        // environment:launch loads the configured root_url into the client again.
        page("environment:launch", "");
        assertEquals(activity.getString(R.string.root_url), shadowOf(client()).getLastLoadedUrl());
    }

    /** Host side: the platform's credential service, here without any provider that could create a passkey. */
    @Implements(value = android.credentials.CredentialManager.class, minSdk = 34)
    public static class NoPasskeyProvider {
        /**
         * Static so that the test can read, after the call, the JSON the app passed to the
         * credential service.
         */
        static String requestJson;

        /**
         * Pulls the request JSON out of the credential data bundle under the androidx key. It then
         * reports TYPE_NO_CREATE_OPTIONS through the caller's own executor, so the failure arrives
         * the way a real answer would.
         */
        @Implementation
        protected void createCredential(Context context, android.credentials.CreateCredentialRequest request, CancellationSignal signal, Executor executor,
                OutcomeReceiver<android.credentials.CreateCredentialResponse, android.credentials.CreateCredentialException> callback) {
            requestJson = request.getCredentialData().getString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON");
            executor.execute(() -> callback.onError(new android.credentials.CreateCredentialException(
                    android.credentials.CreateCredentialException.TYPE_NO_CREATE_OPTIONS, "no provider")));
        }
    }

    @Test
    @Config(shadows = NoPasskeyProvider.class)
    public void passkeyRegisterAnswersWithTheCredentialManagersOutcome() throws Exception {
        ready();
        // A minimal WebAuthn creation request; its user name "u" is what the shadow must receive
        // unchanged.
        page("ui:passkey:register", ",\"request\":{\"challenge\":\"YQ\",\"rp\":{\"id\":\"localhost\",\"name\":\"L\"},"
                + "\"user\":{\"id\":\"dQ\",\"name\":\"u\",\"displayName\":\"U\"},\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}");
        JSONObject answer = null;
        // The answer arrives through the credential executor, so the test polls up to 100 times at
        // 20 ms (about two seconds), settling each time. If no answer arrives, the getString below
        // fails with a NullPointerException.
        for (int i = 0; i < 100 && answer == null; i++) {
            Thread.sleep(20);
            AppHarness.settle();
            answer = last("ui:passkey:register");
        }
        assertEquals("android.credentials.CreateCredentialException.TYPE_NO_CREATE_OPTIONS", answer.getString("failure"));
        assertEquals("u", new JSONObject(NoPasskeyProvider.requestJson).getJSONObject("user").getString("name"));
    }
}
