/*
 * Routes one bridge message to an action on the main activity, or answers a location request,
 * depending on the kind given to the constructor. For kind 0 the target is an Activity_Main and
 * the argument an EventMessage. The action is chosen by the "name" string in the message's JSON
 * payload, and the other fields of that payload supply its parameters. Actions change the
 * activity's fragments and web views, post replies on MessageBus.instance, start external
 * activities, or launch background coroutines and asynchronous clients whose listeners carry the
 * work on. The geolocation case posts a second DispatchRunnable of kind 1 to the UI thread with
 * the payload as its argument. That runnable then either asks for coarse location permission or
 * reports straight back through Activity_Main.sendLocation.
 */
package unnamed;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.installreferrer.api.InstallReferrerClient;
import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;
import com.brivavan.mobile.android.nautilus.ui.Fragment_WebView;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

/**
 * Runnable that performs one of several actions, selected by {@code kind},
 * on the given target and argument.
 */
public final class DispatchRunnable implements Runnable
{
    /**
     * The action's input: an EventMessage when kind is 0, a JSONObject location request otherwise.
     * run() casts it without a check, so a mismatched type throws ClassCastException there.
     */
    public final Object argument;
    /**
     * Selects the action run() performs: 0 a bridge message, any other value the location request.
     */
    public final int kind;
    /**
     * The Activity_Main both kinds act on. It is also cast without a check in run().
     */
    public final Object target;

    /**
     * kind 0 handles a bridge message for Activity_Main and kind 1 handles a location request.
     */
    @Override
    public void run()
    {
        int kind = this.kind;
        if (kind == 0)
        {
            Activity_Main activity = (Activity_Main) target;
            EventMessage message = (EventMessage) argument;
            // The application object is read once here and used by the reveal, referrer-free
            // failure logging and OAuth cases.
            NautilusApp app = activity.app;
            // A null message ends run() with no effect at all.
            if (message != null)
            {
                JSONObject payload = message.json;
                // Missing JSON becomes an empty object, so the switch gets a name that matches no
                // case and falls to default rather than throwing.
                if (payload == null)
                {
                    payload = new JSONObject();
                }
                switch (payload.optString("name"))
                {
                    case "bifocal:view:failure":
                        try
                        {
                            // The payload is the message's own JSONObject, so it is changed in
                            // place: only dest is rewritten before it is forwarded to the client
                            // view. A JSONException from put is swallowed and nothing is posted.
                            payload.put("dest", "client");
                            MessageBus.instance.post(new ClientMessage(payload));
                            break;
                        }
                        catch (JSONException jsonException)
                        {
                            break;
                        }
                    case "bifocal:view:clear":
                    {
                        // Loading about:blank drops the bifocal page and onLoadStarted tells the
                        // fragment a load began; when the fragment has no web view, nothing is
                        // reset.
                        Fragment_WebView bifocalFragment = activity.bifocalWebViewFragment;
                        UserAgentProvider bifocalWebView = bifocalFragment.webView;
                        if (bifocalWebView != null)
                        {
                            bifocalWebView.loadUrl("about:blank");
                            bifocalFragment.onLoadStarted();
                        }
                        break;
                    }
                    case "bifocal:view:reveal":
                        // The view is switched before the tracker is told, so the reveal is
                        // recorded after the bifocal view is shown.
                        activity.showBifocalView();
                        app.tracker.onBifocalRevealed();
                        break;
                    case "bifocal:view:conceal":
                        activity.showClientView();
                        break;
                    case "auth:view:failure":
                        try
                        {
                            // Same forwarding as the bifocal failure case: the payload is
                            // retargeted to the client and posted, and a put failure drops it
                            // silently.
                            payload.put("dest", "client");
                            MessageBus.instance.post(new ClientMessage(payload));
                            break;
                        }
                        catch (JSONException jsonException)
                        {
                            break;
                        }
                    case "ui:passkey:authenticate":
                    {
                        Mutex passkeyHandler;
                        // The activity's Mutex is created lazily in the unlocked state and then
                        // reused, so every PasskeyTask started from this activity, for
                        // authenticate or register, receives the same lock instance.
                        Mutex existingHandler = activity.extension;
                        if (existingHandler == null)
                        {
                            passkeyHandler = MutexKt.Mutex(false);
                            activity.extension = passkeyHandler;
                        }
                        else
                        {
                            passkeyHandler = existingHandler;
                        }
                        // The task runs in a new scope on the IO dispatcher that is not tied to
                        // the activity lifecycle. The last argument, 0 here and 1 in the register
                        // case, is the only difference between the two passkey cases.
                        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PasskeyTask(payload, passkeyHandler, activity, null, 0));
                        break;
                    }
                    case "ui:passkey:register":
                    {
                        Mutex passkeyHandler;
                        Mutex existingHandler = activity.extension;
                        if (existingHandler == null)
                        {
                            passkeyHandler = MutexKt.Mutex(false);
                            activity.extension = passkeyHandler;
                        }
                        else
                        {
                            passkeyHandler = existingHandler;
                        }
                        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PasskeyTask(payload, passkeyHandler, activity, null, 1));
                        break;
                    }
                    case "client:dimensions":
                        try
                        {
                            // A fresh reply object is built rather than reusing the payload, so
                            // the incoming message is left untouched. accumulate on new keys
                            // behaves like put. Width and height are the root view's size in
                            // pixels passed through the activity's toDp.
                            JSONObject dimensions = new JSONObject();
                            dimensions.accumulate("name", "client:dimensions");
                            dimensions.accumulate("dest", "bifocal");
                            dimensions.accumulate("width", activity.toDp(activity.rootView.getWidth()));
                            dimensions.accumulate("height", activity.toDp(activity.rootView.getHeight()));
                            MessageBus.instance.post(new BifocalMessage(dimensions));
                            break;
                        }
                        catch (Throwable error)
                        {
                            // Any throwable while measuring or posting is logged under 5004, and
                            // no reply is sent.
                            DiagnosticLog.logError(5004, error);
                            break;
                        }
                    case "environment:launch":
                    {
                        // Overlays are concealed before the root URL reloads, each only when
                        // present and visible.
                        Fragment bifocalView = activity.bifocalWebViewFragment;
                        if (bifocalView != null && bifocalView.isVisible())
                        {
                            activity.showClientView();
                        }
                        Fragment authView = activity.authFragment;
                        if (authView != null && authView.isVisible())
                        {
                            activity.concealAuthView();
                        }
                        // Once the overlays are gone, the client web view reloads the root_url
                        // string resource and its fragment is told a load started. With no web
                        // view, nothing reloads.
                        Fragment_WebView clientFragment = activity.webViewFragment;
                        String rootUrl = activity.getString(R.string.root_url);
                        UserAgentProvider clientWebView = clientFragment.webView;
                        if (clientWebView != null)
                        {
                            clientWebView.loadUrl(rootUrl);
                            clientFragment.onLoadStarted();
                            break;
                        }
                        break;
                    }
                    case "geolocation:coordinates":
                        if (payload.optString("name").equals("geolocation:coordinates"))
                        {
                            // The work is handed to a kind-1 DispatchRunnable with the whole
                            // payload. runOnUiThread runs it at once when already on the UI
                            // thread, and otherwise queues it there.
                            Runnable locationRunnable = new DispatchRunnable(1, activity, payload);
                            activity.runOnUiThread(locationRunnable);
                        }
                        break;
                    case "auth:view:open":
                        if (!activity.isFinishing() && !activity.isDestroyed())
                        {
                            // The auth fragment is created only once and added hidden to
                            // authHolder under the tag fragAuth. executePendingTransactions
                            // applies the add synchronously, so the fragment is attached before
                            // the lines below use it.
                            if (activity.authFragment == null)
                            {
                                AuthFragment newAuthFragment = new AuthFragment();
                                activity.authFragment = newAuthFragment;
                                newAuthFragment.initialize();
                                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.add(R.id.authHolder, activity.authFragment, "fragAuth");
                                transaction.hide(activity.authFragment);
                                transaction.commit();
                                fragmentManager.executePendingTransactions();
                            }
                        }
                        AuthFragment openedAuthFragment = activity.authFragment;
                        // A finishing activity creates no auth fragment, so there may be none to load.
                        if (openedAuthFragment == null)
                        {
                            break;
                        }
                        // Absent text-title or text-cancel values become empty strings through
                        // optString. The flags are set before loadUrl so they are in place when
                        // the load begins.
                        openedAuthFragment.titleText = payload.optString("text-title");
                        openedAuthFragment.cancelText = payload.optString("text-cancel");
                        openedAuthFragment.loadRequested = true;
                        openedAuthFragment.webView.loadUrl(payload.optString("url"));
                        break;
                    case "auth:view:reveal":
                        if (!activity.isFinishing() && !activity.isDestroyed())
                        {
                            Fragment hiddenAuth = activity.authFragment;
                            // The reveal happens only when the fragment exists and is hidden. The
                            // client view is then made non-interactive while the auth view is up.
                            if (hiddenAuth != null && hiddenAuth.isHidden())
                            {
                                FragmentManager revealManager = activity.getSupportFragmentManager();
                                FragmentTransaction revealTransaction = revealManager.beginTransaction();
                                // slide_up animates the entering fragment and slide_down the
                                // exiting one. The pop animations are 0, which means none.
                                revealTransaction.setCustomAnimations(R.animator.slide_up, R.animator.slide_down, 0, 0);
                                Fragment authToShow = activity.authFragment;
                                revealTransaction.show(authToShow);
                                revealTransaction.commit();
                                revealManager.executePendingTransactions();
                                activity.webViewFragment.setInteractive(false);
                            }
                        }
                        break;
                    case "auth:view:clear":
                        // Unlike auth:view:conceal below, clearing checks both the activity's
                        // state and that the fragment exists before concealing.
                        if (!activity.isFinishing() && !activity.isDestroyed())
                        {
                            Fragment authToClear = activity.authFragment;
                            if (authToClear != null)
                            {
                                activity.concealAuthView();
                            }
                        }
                        break;
                    case "auth:view:conceal":
                        activity.concealAuthView();
                        break;
                    case "notifier:permission:check":
                        // The two notifier cases differ only in the flag passed to
                        // checkPlayServices.
                        activity.checkPlayServices(false);
                        break;
                    case "notifier:permission:request":
                        activity.checkPlayServices(true);
                        break;
                    case "surface:tint":
                        // The system bars are shown or hidden first, as the view state asks, then
                        // the tint is applied.
                        activity.applySystemUiFlags();
                        activity.applyStatusBarStyle(payload);
                        break;
                    case "surface:orientation":
                        // The payload is not passed here, so the orientation comes from state the
                        // activity already holds.
                        activity.applyOrientation();
                        break;
                    case "feedback:store:rate":
                        try
                        {
                            // The application context is preferred, and the activity is used only
                            // when it is null. The review request is asynchronous, and what
                            // follows happens in ReviewFlowListener, which receives both the
                            // manager and the activity.
                            Context applicationContext = activity.getApplicationContext();
                            if (applicationContext == null)
                            {
                                applicationContext = activity;
                            }
                            ReviewManager reviewManager = ReviewManagerFactory.create(applicationContext);
                            reviewManager.requestReviewFlow().addOnCompleteListener(new ReviewFlowListener(8, reviewManager, activity));
                            break;
                        }
                        catch (Throwable error)
                        {
                            // Failures before the listener is attached are logged under 8202 and
                            // the review is skipped.
                            DiagnosticLog.logError(8202, error);
                            break;
                        }
                    case "feedback:store:review":
                        try
                        {
                            Context context = NautilusApp.instance;
                            // The store opens only when findMarketActivity returns a match with
                            // ActivityInfo; otherwise this case does nothing. The intent is pinned
                            // to that component and shows this package's details page. Because it
                            // starts from the application context rather than an activity,
                            // FLAG_ACTIVITY_NEW_TASK is required.
                            ResolveInfo marketInfo = StoreUtils.findMarketActivity(context.getPackageManager());
                            if (marketInfo != null)
                            {
                                ActivityInfo activityInfo = marketInfo.activityInfo;
                                if (activityInfo != null)
                                {
                                    Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
                                    Intent intent = new Intent("android.intent.action.VIEW", marketUri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                    intent.setComponent(new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name));
                                    context.startActivity(intent);
                                    break;
                                }
                            }
                            break;
                        }
                        catch (Throwable error)
                        {
                            DiagnosticLog.logError(8201, error);
                            break;
                        }
                    case "platform:traits":
                        activity.sendPlatformTraits();
                        break;
                    case "platform:referrer":
                        try
                        {
                            // Only the entries install and session in urls matter; other strings
                            // are ignored and repeats change nothing. A missing array counts as
                            // length 0, so nothing is sent. Example: ["session","install"] sets
                            // both flags, so the install referrer is fetched and the session
                            // referrer is passed along. ["session"] alone calls sendReferrer with
                            // null first and the session referrer second.
                            JSONArray urls = payload.optJSONArray("urls");
                            int index = 0;
                            boolean hasSession = false;
                            boolean hasInstall = false;
                            while (true)
                            {
                                if (index >= (urls != null ? urls.length() : 0))
                                {
                                    break;
                                }
                                String entry = urls.getString(index);
                                if (entry.equals("install"))
                                {
                                    hasInstall = true;
                                }
                                else if (entry.equals("session"))
                                {
                                    hasSession = true;
                                }
                                index++;
                            }
                            if (hasInstall)
                            {
                                String referrer = null;
                                if (hasSession)
                                {
                                    referrer = activity.referrer;
                                }
                                // The referrer client connects asynchronously. ReferrerListener
                                // receives the client and the session referrer, which is null when
                                // session was not listed.
                                InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(activity).build();
                                referrerClient.startConnection(new ReferrerListener(activity, referrerClient, referrer));
                            }
                            else if (hasSession)
                            {
                                Activity_Main.sendReferrer(null, activity.referrer);
                            }
                            break;
                        }
                        catch (Throwable error)
                        {
                            // Bad array entries and client setup errors land here and are logged
                            // under 5016.
                            DiagnosticLog.logError(5016, error);
                            break;
                        }
                    case "client:view:failure":
                    {
                        // As in environment:launch, visible overlays are taken down so that the
                        // troubleshooting page shown below is what the user sees.
                        Fragment bifocalView = activity.bifocalWebViewFragment;
                        if (bifocalView != null && bifocalView.isVisible())
                        {
                            activity.showClientView();
                        }
                        Fragment authView = activity.authFragment;
                        if (authView != null && authView.isVisible())
                        {
                            activity.concealAuthView();
                        }
                        try
                        {
                            String errorText = "Client view error";
                            // The fixed text is used only when the payload has no error key.
                            // Gathering and logging state is best effort: any throwable is ignored
                            // so the page below still loads.
                            if (payload.has("error"))
                            {
                                errorText = payload.optString("error");
                            }
                            boolean connected = app.isConnected();
                            String client = app.clientState.describeClients();
                            if (errorText == null)
                            {
                                errorText = "";
                            }

                            Fragment_WebView clientFragment = activity.webViewFragment;
                            String url = null;
                            UserAgentProvider clientWebView = clientFragment.webView;
                            if (clientWebView != null)
                            {
                                // The URL is read before the asset page replaces it, so the log
                                // records the page that failed; it stays null with no web view.
                                url = clientWebView.getUrl();
                            }
                            DiagnosticLog.log(5, 5009, "WEBVIEW", "Troubleshooting displayed. Connected: " + connected + "; Client: " + client + "; Error: " + errorText + "; URL: " + url + "; cacheDir: " + app.clientState.getStoragePath());
                        }
                        catch (Throwable ignored)
                        {
                        }
                        UserAgentProvider troubleshootingView = activity.webViewFragment.webView;
                        if (troubleshootingView != null)
                        {
                            // The bundled troubleshooting page replaces the client content. With
                            // no web view, nothing loads.
                            NautilusApp.loadAssetPage(troubleshootingView, "troubleshooting.html");
                        }
                        break;
                    }
                    case "ui:oauth:request":
                    {
                        // The null fallback makes url null only when the key is missing. In that
                        // case the flow is cancelled through cancelOauth(true) instead of opening
                        // a browser.
                        String url = payload.optString("url", null);
                        if (url != null)
                        {
                            // The intent is built by hand with Custom Tabs extra keys. It carries
                            // an exit animation bundle, a null session binder whose presence marks
                            // the intent as a Custom Tab, instant apps enabled, and share state 0.
                            Intent intent = new Intent("android.intent.action.VIEW");
                            // The same slide animations serve as the start options here and as the
                            // exit animation bundle below.
                            ActivityOptions options = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_up, R.anim.slide_down);
                            intent.putExtra("android.support.customtabs.extra.EXIT_ANIMATION_BUNDLE", ActivityOptions.makeCustomAnimation(activity, R.anim.slide_up, R.anim.slide_down).toBundle());
                            if (!intent.hasExtra("android.support.customtabs.extra.SESSION"))
                            {
                                Bundle sessionBundle = new Bundle();
                                sessionBundle.putBinder("android.support.customtabs.extra.SESSION", null);
                                intent.putExtras(sessionBundle);
                            }
                            intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
                            intent.putExtras(new Bundle());
                            intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);
                            // The first adjusted default locale supplies the header. Example: with
                            // en-US then fr-FR, Accept-Language: en-US is added. An empty list
                            // adds no header, and an existing Accept-Language value is never
                            // overwritten.
                            LocaleList locales = LocaleList.getAdjustedDefault();
                            String languageTag;
                            if (locales.size() > 0)
                            {
                                languageTag = locales.get(0).toLanguageTag();
                            }
                            else
                            {
                                languageTag = null;
                            }
                            // Pass the preferred language to the browser as a request header.
                            if (!TextUtils.isEmpty(languageTag))
                            {
                                Bundle headers;
                                if (intent.hasExtra("com.android.browser.headers"))
                                {
                                    headers = intent.getBundleExtra("com.android.browser.headers");
                                }
                                else
                                {
                                    headers = new Bundle();
                                }
                                if (!headers.containsKey("Accept-Language"))
                                {
                                    headers.putString("Accept-Language", languageTag);
                                    intent.putExtra("com.android.browser.headers", headers);
                                }
                            }
                            // On API 34 and above the options are created if needed before the
                            // version-specific setting is applied.
                            int sdk = Build.VERSION.SDK_INT;
                            // setShareIdentityEnabled exists only from API 34, hence the version
                            // guard. Passing false keeps this app's identity from being shared
                            // with the launched browser.
                            if (sdk >= 34)
                            {
                                if (options == null)
                                {
                                    options = ActivityOptions.makeBasic();
                                }
                                options.setShareIdentityEnabled(false);
                            }
                            Bundle startOptions = options != null ? options.toBundle() : null;
                            intent.setData(Uri.parse(url));
                            activity.startActivity(intent, startOptions);
                            // sessionActive is set only after startActivity returns. If no
                            // activity can handle the intent, startActivity throws and the flag is
                            // left unchanged.
                            app.sessionActive = true;
                            break;
                        }
                        activity.cancelOauth(true);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        else
        {
            Activity_Main locationActivity = (Activity_Main) target;
            JSONObject locationRequest = (JSONObject) argument;

            // Only an explicit true asks for permission. An absent or false value sends a location
            // reply at once without prompting.
            boolean authorize = locationRequest.optBoolean("authorize", false);

            if (authorize)
            {
                String[] permissions = {"android.permission.ACCESS_COARSE_LOCATION"};
                // Only coarse location is requested. The result comes back to the activity's
                // permission callback tagged with request code 2782.
                ActivityCompat.requestPermissions(locationActivity, permissions, 2782);
            }
            else
            {
                // sendLocation is static, so no activity state is used for this reply.
                Activity_Main.sendLocation(null, true, null);
            }
        }
    }

    /**
     * The three inputs are stored as given. Nothing checks them until run() casts them by kind.
     */
    public DispatchRunnable(int kind, Object target, Object argument)
    {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }
}
