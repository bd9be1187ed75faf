/*
 * Robolectric tests of the two web views, client and bifocal, and of the bridge between them and
 * the app. They cover how the views are made and handed from one activity to the next, how
 * messages are routed by their dest field, messages held until the client reports
 * environment:ready, the 35-second troubleshooting timer, retries of failed loads, the SSL error
 * dialog and visibility messages. idleFor moves time by advancing the main looper's clock and then
 * settling. Load failures are injected by calling a view's binding callbacks directly, with the
 * fake requests and errors built here.
 */
package com.brivavan.mobile.android.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import unnamed.ClientBridge;
import unnamed.UserAgentProvider;

/** [web] The two web views and the bridge between them and the app. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    private static NautilusApp app() {
        return AppHarness.app();
    }

    /**
     * The root page the client view loads, read from app resources.
     */
    private static String rootUrl() {
        return app().getString(R.string.root_url);
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /** The page the view was last given as data (an asset page), decoded; null if none. */
    private static String dataPage(WebView view) {
        // Returns null when loadData was never called, which the tests take to mean that no
        // retrying or troubleshooting page was shown.
        ShadowWebView.LoadData data = shadowOf(view).getLastLoadData();
        return data == null ? null : new String(Base64.decode(data.data, 0));
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks due in that span, then settles;
     * the timer tests step with it to the exact millisecond.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AppHarness.settle();
    }

    /**
     * A minimal main-frame GET with no headers and no gesture, which is enough for the binding's
     * error callbacks.
     */
    private static WebResourceRequest mainFrame(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A load error without an HTTP status, as the web view reports a failed host look-up. */
    private static void failLoad(UserAgentProvider view, String url) {
        // The description given here is what the failure report later carries as its reason.
        view.binding.onReceivedError(view, mainFrame(url), new WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
    }

    /**
     * A 503 response with a reason phrase and no body; the phrase becomes the report's reason.
     */
    private static void failHttp(UserAgentProvider view, String url, int status) {
        view.binding.onReceivedHttpError(view, mainFrame(url),
                new WebResourceResponse("text/html", "utf-8", status, "Service Unavailable", null, null));
    }

    @Test
    public void webViewsAreMadeOnceAndShownByTheCurrentActivity() throws Exception {
        Activity_Main activity = AppHarness.launch(AppHarness.launcherIntent());
        UserAgentProvider client = app().clientWebView;
        UserAgentProvider bifocal = app().bifocalWebView;
        // The client starts on the root URL and the book view on about:blank.
        assertEquals(rootUrl(), shadowOf(client).getLastLoadedUrl());
        assertEquals("about:blank", shadowOf(bifocal).getLastLoadedUrl());
        // Both views must share the same settings, the user-agent suffix, the one bridge object
        // under JS_INTERFACE, and the activity through both the binding and the context wrapper.
        for (UserAgentProvider view : new UserAgentProvider[] {client, bifocal}) {
            assertTrue(view.getSettings().getJavaScriptEnabled());
            assertTrue(view.getSettings().getDomStorageEnabled());
            assertTrue(view.getUserAgent().endsWith(" " + app().getProductInfo()));
            assertSame(app().clientBridge, shadowOf(view).getJavascriptInterface(ClientBridge.JS_INTERFACE));
            assertSame(activity, view.binding.activity);
            assertSame(activity, view.contextWrapper.getBaseContext());
        }
        // The binding's progress view is the fragment's bar: it is shown with 40 mid-load and gone
        // at 100.
        ProgressBar bar = (ProgressBar) client.binding.view;
        assertSame(activity.webViewFragment.progressBar, bar);
        shadowOf(client).getWebChromeClient().onProgressChanged(client, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(client).getWebChromeClient().onProgressChanged(client, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // Another activity takes the same views over.
        Activity_Main second = AppHarness.launch(AppHarness.launcherIntent());
        // The second launch reuses the same view objects and moves them into its own holder
        // without destroying them.
        assertSame(client, app().clientWebView);
        assertSame(second, client.binding.activity);
        assertSame(second.webViewFragment.webViewHolder, client.getParent());
        assertFalse(shadowOf(client).wasDestroyCalled());

        // Its fragment going lets go of the activity.
        second.getSupportFragmentManager().beginTransaction().remove(second.webViewFragment).commitNow();
        // Removing the fragment detaches the view, clears the binding's activity and points the
        // context wrapper back at the app.
        assertNull(client.getParent());
        assertNull(client.binding.activity);
        assertSame(app(), client.contextWrapper.getBaseContext());
    }

    @Test
    public void pageMessagesAreRoutedByDest() throws Exception {
        AppHarness.launch(AppHarness.launcherIntent());
        // dest shell goes to the app, which answers network:info to the source, client, so the
        // client's count rises by 1.
        int before = count(app().clientWebView, "network:info");
        // For the app: the bridge task answers network:info to the client.
        AppHarness.fromPage("{\"name\":\"network:info\",\"dest\":\"shell\",\"source\":\"client\"}");
        assertEquals(before + 1, count(app().clientWebView, "network:info"));
        AppHarness.fromPage("{\"name\":\"surface:orientation\",\"dest\":\"shell\",\"source\":\"client\","
                + "\"orientation\":\"landscape\"}");
        // The landscape request sets the bridge's orientation value.
        assertEquals(6, app().clientBridge.orientation);
        // For the other page: from the book view to the client view.
        AppHarness.fromPage("{\"name\":\"bifocal:page:turned\",\"dest\":\"client\",\"source\":\"bifocal\"}");
        // dest client from the bifocal source must reach the client view only.
        assertNotNull(AppHarness.last(app().clientWebView, "bifocal:page:turned"));
        assertNull(AppHarness.last(app().bifocalWebView, "bifocal:page:turned"));
    }

    @Test
    public void appMessagesReachTheViewTheirDestNamesOnTheMainThread() throws Exception {
        AppHarness.launch(AppHarness.launcherIntent());
        // Delivery is posted rather than done at once, so nothing arrives until settle runs it.
        ClientBridge.send(json("{\"name\":\"audioproxy:state\",\"dest\":\"bifocal\"}"));
        ClientBridge.send(json("{\"name\":\"nav:go\",\"dest\":\"client\"}"));
        assertNull("posted to the main thread", AppHarness.last(app().bifocalWebView, "audioproxy:state"));
        AppHarness.settle();
        // Delivery evaluates onShellMessage with the message's JSON text, in the view named by
        // dest.
        assertEquals("onShellMessage({\"name\":\"audioproxy:state\",\"dest\":\"bifocal\"})",
                shadowOf(app().bifocalWebView).getLastEvaluatedJavascript());
        assertNull(AppHarness.last(app().clientWebView, "audioproxy:state"));
        assertNotNull(AppHarness.last(app().clientWebView, "nav:go"));
        assertNull(AppHarness.last(app().bifocalWebView, "nav:go"));
    }

    @Test
    public void messageForAViewNotMadeYetIsDropped() throws Exception {
        // Before the launch, no views exist.
        assertNull(app().clientWebView);
        ClientBridge.send(json("{\"name\":\"nav:early\",\"dest\":\"client\"}"));
        ClientBridge.send(json("{\"name\":\"nav:early\",\"dest\":\"bifocal\"}"));
        AppHarness.launch(AppHarness.launcherIntent());
        // The early messages are dropped, not kept for the views made later.
        assertNull(AppHarness.last(app().clientWebView, "nav:early"));
        assertNull(AppHarness.last(app().bifocalWebView, "nav:early"));
    }

    /**
     * Number of messages with the given name delivered to the view.
     */
    private static int count(WebView view, String name) {
        int n = 0;
        for (JSONObject message : AppHarness.delivered(view)) {
            if (message.optString("name").equals(name)) n++;
        }
        return n;
    }

    @Test
    public void heldClientMessagesAreReleasedAtEnvironmentReady() throws Exception {
        // A search intent with query "whale" asks for a nav:search to the client, which is held
        // until the client is ready.
        AppHarness.launch(AppHarness.launcherIntent()
                .setAction("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "whale"));
        UserAgentProvider client = app().clientWebView;
        assertNull(AppHarness.last(client, "nav:search"));
        // The screen areas went out before the client was ready: they are held to be sent again.
        JSONObject areas = AppHarness.last(client, "surface:areas");
        int areasSent = count(client, "surface:areas");
        assertTrue(app().clientBridge.readyReceived);

        // Ready releases the held search and resends the held areas once, with the same content;
        // the book view has also received areas.
        AppHarness.fromPage("{\"name\":\"environment:ready\",\"dest\":\"shell\",\"source\":\"client\"}");
        assertEquals("whale", AppHarness.last(client, "nav:search").getString("query"));
        assertEquals(areasSent + 1, count(client, "surface:areas"));
        assertEquals(areas.toString(), AppHarness.last(client, "surface:areas").toString());
        assertNotNull(AppHarness.last(app().bifocalWebView, "surface:areas"));

        // Released once only.
        AppHarness.fromPage("{\"name\":\"environment:ready\",\"dest\":\"shell\",\"source\":\"client\"}");
        // A second ready releases nothing: there is still one search and no further areas.
        assertEquals(1, count(client, "nav:search"));
        assertEquals(areasSent + 1, count(client, "surface:areas"));
    }

    @Test
    public void environmentReadyHaltAndLaunch() throws Exception {
        Activity_Main activity = AppHarness.launch(AppHarness.launcherIntent());
        UserAgentProvider client = app().clientWebView;
        // Ready sets environmentReady and runs the start-up work, which firstLoadDone marks.
        AppHarness.fromPage("{\"name\":\"environment:ready\",\"dest\":\"shell\",\"source\":\"client\"}");
        assertTrue(app().clientBridge.environmentReady);
        assertTrue("start-up work after ready", app().firstLoadDone);
        idleFor(30000);

        // Moving away and then sending environment:launch loads the root URL again.
        client.loadUrl("http://127.0.0.1:9/elsewhere");
        AppHarness.fromPage("{\"name\":\"environment:launch\",\"dest\":\"shell\",\"source\":\"client\"}");
        assertEquals(rootUrl(), shadowOf(client).getLastLoadedUrl());
        // The page start is signalled directly through the binding and the 35 s wait counts from
        // here, so 34 s later there is still no troubleshooting page.
        client.binding.onPageStarted(client, rootUrl(), null);
        idleFor(34000);
        assertNull("the new page gets its full 35 s", dataPage(client));
        // Ready comes within the 35 s; 1 s more passes the mark and still no troubleshooting page
        // appears, because ready stops the timer.
        AppHarness.fromPage("{\"name\":\"environment:ready\",\"dest\":\"shell\",\"source\":\"client\"}");
        idleFor(1000);
        assertNull("ready: no troubleshooting", dataPage(client));

        // halt sets the bridge's halted flag.
        AppHarness.fromPage("{\"name\":\"environment:halt\",\"dest\":\"shell\",\"source\":\"client\"}");
        assertTrue(app().clientBridge.halted);
    }

    @Test
    public void clientNeverReadyGetsTheTroubleshootingPageAfter35s() throws Exception {
        AppHarness.launch(AppHarness.launcherIntent());
        // If the client never becomes ready there is nothing at 34000 ms and the troubleshooting
        // page appears at 35000 ms.
        idleFor(34000);
        assertNull(dataPage(app().clientWebView));
        idleFor(1000);
        assertTrue(dataPage(app().clientWebView).contains(app().getString(R.string.web_troubleshooting_title)));
    }

    @Test
    public void failedClientLoadIsRetriedThenReportedAndTroubleshot() throws Exception {
        AppHarness.launch(AppHarness.launcherIntent());
        UserAgentProvider client = app().clientWebView;
        String retrying = app().getString(R.string.web_retrying_title);
        // Retries follow at 0, 500 and 1000 ms; the fourth failure waits 1500 ms and is reported.
        long[] delays = {0, 500, 1000};
        // On each pass the failure shows the retrying page at once; with delay d the count stays
        // at i for d-1 ms and becomes i+1 on the last 1 ms. For i = 1: after 499 ms it is still 1,
        // and 1 ms more makes it 2.
        for (int i = 0; i < 3; i++) {
            failLoad(client, rootUrl());
            assertTrue(dataPage(client).contains(retrying));
            if (delays[i] > 0) {
                idleFor(delays[i] - 1);
                assertEquals(i, app().retryCount);
            }
            idleFor(1);
            assertEquals(i + 1, app().retryCount);
        }
        // For the fourth failure, 1499 ms gives no report; at 1500 ms the report goes to the
        // client and the retry count resets to 0.
        failLoad(client, rootUrl());
        idleFor(1499);
        assertNull(AppHarness.last(client, "client:view:failure"));
        idleFor(1);
        JSONObject failure = AppHarness.last(client, "client:view:failure");
        assertEquals(0, app().retryCount);
        // Without an HTTP status, none is sent.
        JSONObject error = failure.getJSONObject("error");
        assertEquals(rootUrl(), error.getString("url"));
        assertEquals("net::ERR_NAME_NOT_RESOLVED", error.getString("reason"));
        assertFalse(error.has("httpStatusCode"));

        // The retrying page hands the client's failure back to the app.
        failure.put("dest", "shell").put("source", "client");
        // Sent back as a page message from the client, the failure makes the client view show the
        // troubleshooting page.
        AppHarness.fromPage(failure);
        assertTrue(dataPage(client).contains(app().getString(R.string.web_troubleshooting_title)));
    }

    @Test
    public void bookViewFailureWithHttpStatusIsReportedToTheClient() throws Exception {
        AppHarness.launch(AppHarness.launcherIntent());
        UserAgentProvider bifocal = app().bifocalWebView;
        String book = "http://127.0.0.1:9/book/";
        // Four failures, each followed by 2000 ms, which is longer than any retry wait, so the
        // fourth one is reported.
        for (int i = 0; i < 4; i++) {
            failHttp(bifocal, book, 503);
            idleFor(2000);
        }
        // The book view's failure goes to the client, with the status as httpStatusCode and the
        // phrase as reason; the book view itself gets no report.
        JSONObject error = AppHarness.last(app().clientWebView, "bifocal:view:failure").getJSONObject("error");
        assertEquals(503, error.getInt("httpStatusCode"));
        assertEquals(book, error.getString("url"));
        assertEquals("Service Unavailable", error.getString("reason"));
        assertNull(AppHarness.last(bifocal, "bifocal:view:failure"));
    }

    @Test
    public void failureIsIgnoredWhenTheViewHasMovedOn() throws Exception {
        AppHarness.launch(AppHarness.launcherIntent());
        UserAgentProvider client = app().clientWebView;
        // The view is already on /next when a failure arrives for the root URL.
        client.loadUrl("http://127.0.0.1:9/next");
        failLoad(client, rootUrl());
        idleFor(2000);
        // The stale failure starts no retry, shows no page and leaves the view on /next.
        assertNull(dataPage(client));
        assertEquals(0, app().retryCount);
        assertEquals("http://127.0.0.1:9/next", client.getUrl());
    }

    /**
     * Records proceed and cancel instead of acting on them, so the test can see which one the
     * dialog chose.
     */
    private static final class RecordingHandler extends SslErrorHandler {
        final List<String> calls = new ArrayList<>();

        @Override
        public void proceed() {
            calls.add("proceed");
        }

        @Override
        public void cancel() {
            calls.add("cancel");
        }
    }

    /**
     * Builds an expired certificate for books.example, issued by O=Example CA, CN=Example Root,
     * and returns the dialog that the error opens.
     */
    private static AlertDialog sslDialog(UserAgentProvider view, RecordingHandler handler) {
        SslCertificate certificate = new SslCertificate("CN=books.example", "O=Example CA, CN=Example Root",
                new Date(0), new Date(1000L));
        view.binding.onReceivedSslError(view, handler, new SslError(SslError.SSL_EXPIRED, certificate, rootUrl()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void sslErrorAsksTheUser() throws Exception {
        AppHarness.launch(AppHarness.launcherIntent());
        UserAgentProvider client = app().clientWebView;
        RecordingHandler handler = new RecordingHandler();
        AlertDialog dialog = sslDialog(client, handler);
        assertTrue(dialog.isShowing());
        // The dialog shows the expired-error text, the subject CN, the issuer as the organisation
        // followed by its CN in brackets ("Example CA (Example Root)"), and the page URL.
        assertEquals(app().getString(R.string.dialog_ssl_error_expired),
                ((TextView) dialog.findViewById(R.id.errortype)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.issuedto)).getText().toString().endsWith("books.example"));
        assertTrue(((TextView) dialog.findViewById(R.id.issuedby)).getText().toString()
                .endsWith("Example CA (Example Root)"));
        assertTrue(((TextView) dialog.findViewById(R.id.currentUrl)).getText().toString().endsWith(rootUrl()));
        // The positive button proceeds.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
        assertEquals("[proceed]", handler.calls.toString());

        // With back history, the negative button cancels and goes back once.
        shadowOf(client).setCanGoBack(true);
        handler = new RecordingHandler();
        sslDialog(client, handler).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.settle();
        assertEquals("[cancel]", handler.calls.toString());
        assertEquals(1, shadowOf(client).getGoBackInvocations());

        // Dismissing the dialog also goes back, which makes two goBack calls in all.
        sslDialog(client, new RecordingHandler()).cancel();
        AppHarness.settle();
        assertEquals(2, shadowOf(client).getGoBackInvocations());
    }

    @Test
    public void visibilityChangesReachTheViews() throws Exception {
        AppHarness.launch(AppHarness.launcherIntent());
        UserAgentProvider client = app().clientWebView;
        UserAgentProvider bifocal = app().bifocalWebView;
        // auth:view:reveal sets the bridge's view state to 1, and bifocal:view:conceal then sets
        // it to 3.
        AppHarness.fromPage("{\"name\":\"auth:view:reveal\",\"dest\":\"shell\",\"source\":\"client\"}");
        assertEquals(1, app().clientBridge.viewState);
        AppHarness.fromPage("{\"name\":\"bifocal:view:conceal\",\"dest\":\"shell\",\"source\":\"client\"}");
        assertEquals(3, app().clientBridge.viewState);
        // Each view gets only its own message: client foreground to the client, and bifocal
        // background to the book view alone.
        assertEquals("client", AppHarness.last(client, "client:view:foreground").getString("dest"));
        assertEquals("bifocal", AppHarness.last(bifocal, "bifocal:view:background").getString("dest"));
        assertNull(AppHarness.last(client, "bifocal:view:background"));
    }
}
