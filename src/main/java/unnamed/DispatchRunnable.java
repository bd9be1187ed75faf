package unnamed;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRouting;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;

import androidx.credentials.playservices.controllers.CredentialProviderController;
import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController;
import androidx.credentials.playservices.controllers.identityauth.createpassword.CredentialProviderCreatePasswordController;
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController;
import androidx.credentials.playservices.controllers.identityauth.getsigninintent.CredentialProviderGetSignInIntentController;
import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.CreatePasswordCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;
import com.brivavan.mobile.android.nautilus.ui.Fragment_WebView;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicMarkableReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable that performs one of several actions, selected by {@code kind},
 * on the given target and argument.
 */
public final class DispatchRunnable implements Runnable
{
    /**
     * The cast type depends on kind and is fixed at construction.
     */
    public final Object argument;
    /**
     * Selects the action run() performs. Any value outside 0 to 28 uses the final default case.
     */
    public final int kind;
    public final Object target;

    /**
     * Builds a kind 17 runnable that persists the throwable as a non-fatal event through the
     * reporter.
     */
    public DispatchRunnable(CrashReporter reporter, Throwable throwable)
    {
        this.kind = 17;
        Map map = Collections.EMPTY_MAP;
        this.target = reporter;
        this.argument = throwable;
    }

    /**
     * kind 0 handles a bridge message for Activity_Main and kind 1 handles a location request.
     * Kinds 2 to 28 each cast target and argument to the types that case expects.
     */
    @Override
    public void run()
    {
        int kind = this.kind;
        if (kind == 0)
        {
            Activity_Main activity = (Activity_Main) target;
            BridgeMessage message = (AppMessage) argument;
            int counter = Activity_Main.counter;
            NautilusApp app = activity.app;
            // A null message is ignored.
            if (message != null)
            {
                JSONObject payload = message.payload;
                // A missing payload becomes an empty object. Its name then matches no case and the
                // switch falls to default.
                if (payload == null)
                {
                    payload = new JSONObject();
                }
                switch (payload.optString("name"))
                {
                    case "bifocal:view:failure":
                        try
                        {
                            // The failure is re-addressed to the client before it is reposted. A
                            // JSONException drops it without any log.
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
                        Fragment_WebView bifocalFragment = activity.bifocalFragment;
                        UserAgentProvider bifocalWebView = bifocalFragment.webView;
                        if (bifocalWebView != null)
                        {
                            bifocalWebView.loadUrl("about:blank");
                            bifocalFragment.onLoadStarted();
                        }
                        break;
                    }
                    case "bifocal:view:reveal":
                        activity.revealBifocalView();
                        app.tracker.onBifocalRevealed();
                        break;
                    case "bifocal:view:conceal":
                        activity.concealBifocalView();
                        break;
                    case "auth:view:failure":
                        try
                        {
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
                        PasskeyHandler passkeyHandler;
                        PasskeyHandler existingHandler = activity.passkeyHandler;
                        // The passkey handler is created lazily and kept on the activity, so
                        // authenticate and register share one instance.
                        if (existingHandler == null)
                        {
                            passkeyHandler = new PasskeyHandler(22, false);
                            activity.passkeyHandler = passkeyHandler;
                        }
                        else
                        {
                            passkeyHandler = existingHandler;
                        }
                        SharedDispatcher dispatcher = CoroutineDispatchers.defaultDispatcher;
                        // The last PasskeyTask argument separates the operations: 0 here, 1 for
                        // register.
                        Coroutines.launch(Logger2.scopeOf(IoDispatcher.INSTANCE), null, null, new PasskeyTask(payload, passkeyHandler, activity, null, 0), 3);
                        break;
                    }
                    case "ui:passkey:register":
                    {
                        PasskeyHandler passkeyHandler;
                        PasskeyHandler existingHandler = activity.passkeyHandler;
                        if (existingHandler == null)
                        {
                            passkeyHandler = new PasskeyHandler(22, false);
                            activity.passkeyHandler = passkeyHandler;
                        }
                        else
                        {
                            passkeyHandler = existingHandler;
                        }
                        SharedDispatcher dispatcher = CoroutineDispatchers.defaultDispatcher;
                        Coroutines.launch(Logger2.scopeOf(IoDispatcher.INSTANCE), null, null, new PasskeyTask(payload, passkeyHandler, activity, null, 1), 3);
                        break;
                    }
                    case "client:dimensions":
                        try
                        {
                            JSONObject dimensions = new JSONObject();
                            dimensions.accumulate("name", "client:dimensions");
                            dimensions.accumulate("dest", "bifocal");
                            // Sizes are read at the moment the message arrives and converted with
                            // toDp. A view not yet laid out reports 0.
                            dimensions.accumulate("width", activity.toDp(activity.contentView.getWidth()));
                            dimensions.accumulate("height", activity.toDp(activity.contentView.getHeight()));
                            MessageBus.instance.post(new BifocalMessage(dimensions));
                            break;
                        }
                        catch (Throwable error)
                        {
                            // Any failure is logged under 5004 instead of reaching the bridge.
                            Logger2.logError(5004, error);
                            break;
                        }
                    case "environment:launch":
                    {
                        // Overlays are concealed before the root URL reloads, each only when
                        // present and v() holds.
                        androidx.fragment.app.b bifocalView = activity.bifocalFragment;
                        if (bifocalView != null && bifocalView.v())
                        {
                            activity.concealBifocalView();
                        }
                        androidx.fragment.app.b authView = activity.authFragment;
                        if (authView != null && authView.v())
                        {
                            activity.concealAuthView();
                        }
                        Fragment_WebView clientFragment = activity.clientFragment;
                        String string = activity.getString(R.string.root_url);
                        UserAgentProvider clientWebView = clientFragment.webView;
                        // Without a client web view, the overlays are still concealed but nothing
                        // loads.
                        if (clientWebView != null)
                        {
                            clientWebView.loadUrl(string);
                            clientFragment.onLoadStarted();
                            break;
                        }
                        break;
                    }
                    case "geolocation:coordinates":
                        if (payload.optString("name").equals("geolocation:coordinates"))
                        {
                            // The location request is re-dispatched as kind 1 on the UI thread.
                            Runnable locationRunnable = new DispatchRunnable(1, activity, payload);
                            activity.runOnUiThread(locationRunnable);
                        }
                        break;
                    case "auth:view:open":
                        if (!activity.isFinishing() && !activity.isDestroyed())
                        {
                            // The auth fragment is created at most once. It is added hidden under
                            // the tag fragAuth in authHolder, and the transaction is committed
                            // before any URL is loaded into it.
                            if (activity.authFragment == null)
                            {
                                AuthFragment newAuthFragment = new AuthFragment();
                                activity.authFragment = newAuthFragment;
                                newAuthFragment.initialize();
                                androidx.fragment.app.d fragmentManager = activity.j();
                                TransactionRecord transaction = new TransactionRecord(fragmentManager);
                                transaction.addFragment(R.id.authHolder, activity.authFragment, "fragAuth", 1);
                                transaction.hide(activity.authFragment);
                                transaction.commit(false);
                                fragmentManager.y(true);
                                fragmentManager.D();
                            }
                        }
                        AuthFragment openedAuthFragment = activity.authFragment;
                        openedAuthFragment.titleText = payload.optString("text-title");
                        openedAuthFragment.cancelText = payload.optString("text-cancel");
                        // loadRequested is set before loadUrl, so the flag is already true when
                        // loading begins.
                        openedAuthFragment.loadRequested = true;
                        openedAuthFragment.webView.loadUrl(payload.optString("url"));
                        break;
                    case "auth:view:reveal":
                        if (!activity.isFinishing() && !activity.isDestroyed())
                        {
                            androidx.fragment.app.b hiddenAuth = activity.authFragment;
                            // The reveal happens only when the fragment exists and s() holds. The
                            // client view is then made non-interactive while the auth view is up.
                            if (hiddenAuth != null && hiddenAuth.s())
                            {
                                androidx.fragment.app.d revealManager = activity.j();
                                TransactionRecord revealTransaction = new TransactionRecord(revealManager);
                                revealTransaction.enterAnim = R.animator.slide_up;
                                revealTransaction.exitAnim = R.animator.slide_down;
                                revealTransaction.popEnterAnim = 0;
                                revealTransaction.popExitAnim = 0;
                                androidx.fragment.app.b authToShow = activity.authFragment;
                                androidx.fragment.app.d attachedManager = authToShow.x;
                                // A fragment already bound to a different manager cannot be shown
                                // by this transaction, so it goes to throwAlreadyAttached.
                                if (attachedManager == null || attachedManager == revealTransaction.manager)
                                {
                                    revealTransaction.addOperation(new TransactionOp(5, authToShow));
                                    revealTransaction.commit(false);
                                    revealManager.y(true);
                                    revealManager.D();
                                    activity.clientFragment.setInteractive(false);
                                }
                                else
                                {
                                    FragmentErrors.throwAlreadyAttached(authToShow, "Cannot show Fragment attached to a different FragmentManager. Fragment ");
                                }
                            }
                        }
                        break;
                    case "auth:view:clear":
                        if (!activity.isFinishing() && !activity.isDestroyed())
                        {
                            androidx.fragment.app.b authToClear = activity.authFragment;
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
                        activity.checkNotificationPermission(false);
                        break;
                    case "notifier:permission:request":
                        activity.checkNotificationPermission(true);
                        break;
                    case "surface:tint":
                        // The previous tint is reset first, so each message is applied from a
                        // cleared state.
                        activity.resetSurfaceTint();
                        activity.applySurfaceTint(payload);
                        break;
                    case "surface:orientation":
                        activity.updateOrientation();
                        break;
                    case "feedback:store:rate":
                        try
                        {
                            Context applicationContext = activity.getApplicationContext();
                            if (applicationContext == null)
                            {
                                // The activity itself is used when no application context is
                                // available.
                                applicationContext = activity;
                            }
                            com.google.android.play.core.review.b reviewManager = new com.google.android.play.core.review.b(new ReviewConnector(applicationContext));
                            reviewManager.b().a(new ReviewFlowListener(8, reviewManager, activity));
                            break;
                        }
                        catch (Throwable error)
                        {
                            Logger2.logError(8202, error);
                            break;
                        }
                    case "feedback:store:review":
                        try
                        {
                            Context context = NautilusApp.instance;
                            ResolveInfo marketInfo = StoreUtils.findMarketActivity(context.getPackageManager());
                            // The review page opens only when a market activity resolves with
                            // activityInfo. The intent is pinned to that component, and otherwise
                            // nothing happens.
                            if (marketInfo != null)
                            {
                                ActivityInfo activityInfo = marketInfo.activityInfo;
                                if (activityInfo != null)
                                {
                                    Uri parse = Uri.parse("market://details?id=" + context.getPackageName());
                                    Intent intent = new Intent("android.intent.action.VIEW", parse);
                                    intent.addFlags(337641472);
                                    intent.setComponent(new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name));
                                    context.startActivity(intent);
                                    break;
                                }
                            }
                            break;
                        }
                        catch (Throwable error)
                        {
                            Logger2.logError(8201, error);
                            break;
                        }
                    case "platform:traits":
                        activity.sendPlatformTraits();
                        break;
                    case "platform:referrer":
                        try
                        {
                            // A missing urls array means zero iterations. Entries other than
                            // install and session are ignored, and a repeated entry counts once.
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
                            // install takes precedence: the referrer connection starts, and it
                            // carries the session referrer only when session was also requested.
                            // session alone reports directly.
                            if (hasInstall)
                            {
                                String referrer = null;
                                if (hasSession)
                                {
                                    referrer = activity.sessionReferrer;
                                }
                                ErrorInfo errorInfo = new ErrorInfo(activity);
                                errorInfo.startConnection(new ReferrerListener(activity, errorInfo, referrer));
                            }
                            else if (hasSession)
                            {
                                Activity_Main.reportReferrer(null, activity.sessionReferrer);
                            }
                            break;
                        }
                        catch (Throwable error)
                        {
                            Logger2.logError(5016, error);
                            break;
                        }
                    case "client:view:failure":
                    {
                        androidx.fragment.app.b bifocalView = activity.bifocalFragment;
                        if (bifocalView != null && bifocalView.v())
                        {
                            activity.concealBifocalView();
                        }
                        androidx.fragment.app.b authView = activity.authFragment;
                        if (authView != null && authView.v())
                        {
                            activity.concealAuthView();
                        }
                        try
                        {
                            // This default is used only when the payload has no error key.
                            String errorText = "Client view error";
                            if (payload.has("error"))
                            {
                                errorText = payload.optString("error");
                            }
                            boolean connected = app.isConnected();
                            String client = app.config.clientVersion();
                            if (errorText == null)
                            {
                                errorText = "";
                            }

                            Fragment_WebView clientFragment = activity.clientFragment;
                            String url = null;
                            UserAgentProvider clientWebView = clientFragment.webView;
                            if (clientWebView != null)
                            {
                                url = clientWebView.getUrl();
                            }
                            // Logging is wrapped on its own, so a failure while gathering
                            // diagnostics never stops the troubleshooting page from loading.
                            Logger2.log(5, 5009, "WEBVIEW", "Troubleshooting displayed. Connected: " + connected + "; Client: " + client + "; Error: " + errorText + "; URL: " + url + "; cacheDir: " + app.config.cacheDirPath());
                        }
                        catch (Throwable ignored)
                        {
                        }
                        UserAgentProvider troubleshootingView = activity.clientFragment.webView;
                        if (troubleshootingView != null)
                        {
                            // The troubleshooting page replaces whatever the client view showed.
                            NautilusApp.loadAsset(troubleshootingView, "troubleshooting.html");
                        }
                        break;
                    }
                    case "ui:oauth:request":
                    {
                        String url = payload.optString("url");
                        if (url != null)
                        {
                            Intent intent = new Intent("android.intent.action.VIEW");
                            // These options serve as the start animation. The same animation pair
                            // is also passed as the custom tab exit bundle.
                            ActivityOptions options = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_up, R.anim.slide_down);
                            intent.putExtra("android.support.customtabs.extra.EXIT_ANIMATION_BUNDLE", ActivityOptions.makeCustomAnimation(activity, R.anim.slide_up, R.anim.slide_down).toBundle());
                            // A session extra holding a null binder is added only when no session
                            // extra exists yet.
                            if (!intent.hasExtra("android.support.customtabs.extra.SESSION"))
                            {
                                Bundle sessionBundle = new Bundle();
                                sessionBundle.putBinder("android.support.customtabs.extra.SESSION", null);
                                intent.putExtras(sessionBundle);
                            }
                            intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
                            intent.putExtras(new Bundle());
                            intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);
                            LocaleList locales = LocaleList.getAdjustedDefault();
                            String languageTag;
                            // Only the first adjusted default locale is sent. With [fr-CA, en-US]
                            // the header value becomes "fr-CA", and an empty list sends no header.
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
                                // An Accept-Language header already on the intent is kept as is.
                                if (!headers.containsKey("Accept-Language"))
                                {
                                    headers.putString("Accept-Language", languageTag);
                                    intent.putExtra("com.android.browser.headers", headers);
                                }
                            }
                            // On API 34 and above, and again on 36 and above, the options are
                            // created if needed before the version-specific settings are applied.
                            int sdk = Build.VERSION.SDK_INT;
                            if (sdk >= 34)
                            {
                                if (options == null)
                                {
                                    options = ActivityOptions.makeBasic();
                                }
                                Api34Options.apply(options);
                            }
                            if (sdk >= 36)
                            {
                                if (options == null)
                                {
                                    options = ActivityOptions.makeBasic();
                                }
                                // Background interaction stays enabled unless the intent's disable
                                // extra is true.
                                Api36Options.setBackgroundInteraction(options, !intent.getBooleanExtra("androidx.browser.customtabs.extra.DISABLE_BACKGROUND_INTERACTION", false));
                            }
                            Bundle startOptions = options != null ? options.toBundle() : null;
                            intent.setData(Uri.parse(url));
                            activity.startActivity(intent, startOptions);
                            // The pending flag is set only after startActivity returns. If it
                            // throws, the flag stays unset.
                            app.externalAuthPending = true;
                            break;
                        }
                        activity.finishOAuth(true);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        else if (kind != 1)
        {
            switch (kind)
            {
                case 2:
                    OrderedExecutor executor = (OrderedExecutor) target;
                    Runnable runnable = (Runnable) argument;
                    // scheduleNext runs in finally, so the executor moves on to its next task even
                    // when this runnable throws; the exception still propagates to the caller.
                    try
                    {
                        runnable.run();
                        return;
                    }
                    finally
                    {
                        executor.scheduleNext();
                    }
                case 3:
                    GuardedRunner runner = (GuardedRunner) target;
                    LockedTask lockedTask = (LockedTask) argument;
                    ((Monitor) runner.monitor).check();
                    LockedState lockedState = (LockedState) runner.state;
                    // The monitor check runs before the lock is taken. prepare() and the task then
                    // run under the same lock, so no other holder sees the state between them.
                    synchronized (lockedState.lock)
                    {
                        lockedState.prepare();
                        lockedTask.run();
                        break;
                    }
                case 4:
                    Context audioContext = (Context) target;
                    AudioInitCallback initCallback = (AudioInitCallback) argument;
                    // The audio manager is stored before the callback runs, so the callback can
                    // read AudioManagerHolder.audioManager.
                    AudioManagerHolder.audioManager = (AudioManager) audioContext.getSystemService("audio");
                    initCallback.onInitialized();
                    break;
                case 5:
                    AudioEventDispatcher eventDispatcher = (AudioEventDispatcher) target;
                    // Synchronizes on the stats before the event is reported.
                    synchronized ((DecoderStats) argument)
                    {
                    }
                    PlayerComponentListener componentListener = eventDispatcher.listener;
                    String tag = MediaUtil.tag;
                    PlaybackAnalytics analytics = componentListener.player.analytics;
                    analytics.sendEvent(analytics.eventTimeFor((MediaPeriodRef) analytics.periodQueue.readingPeriod), 1013, new AnalyticsEvent(20));
                    break;
                case 6:
                    AudioEventDispatcher updateDispatcher = (AudioEventDispatcher) target;
                    PlaybackUpdate playbackUpdate = (PlaybackUpdate) argument;
                    PlayerComponentListener updateListener = updateDispatcher.listener;
                    String updateTag = MediaUtil.tag;
                    updateListener.player.listenerSet.dispatch(playbackUpdate);
                    break;
                case 7:
                    AudioRouteTracker tracker = (AudioRouteTracker) target;
                    AudioDeviceInfo routedDevice = ((AudioRouting) argument).getRoutedDevice();
                    // A null routed device posts nothing. Otherwise the device is handed to the
                    // tracker's handler as kind 8.
                    if (routedDevice != null)
                    {
                        Handler handler = (Handler) tracker.handler;
                        Runnable routeRunnable = new DispatchRunnable(8, tracker, routedDevice);
                        handler.post(routeRunnable);
                        break;
                    }
                    break;
                case 8:
                    AudioRouteTracker routeTracker = (AudioRouteTracker) target;
                    AudioDeviceInfo audioDeviceInfo = (AudioDeviceInfo) argument;
                    if (((AudioOutput) routeTracker.output) != null)
                    {
                        SuspendFunction receiver = ((OutputSink) ((SinkOwner) routeTracker.owner).sink).capabilitiesReceiver;
                        // The capabilities are recomputed only when an output exists, a receiver
                        // exists and the routed device differs from the last one seen. The new
                        // device is stored first, so a repeat of the same device is a no-op.
                        if (receiver != null && !audioDeviceInfo.equals((AudioDeviceInfo) receiver.routedDevice))
                        {
                            receiver.routedDevice = audioDeviceInfo;
                            Context receiverContext = (Context) receiver.context;
                            AudioAttrs attributes = (AudioAttrs) receiver.attributes;
                            List devices = receiver.listDevices();
                            CapabilitySet defaults = CapabilityResolver.DEFAULT;
                            // registerReceiver with a null receiver does not register anything. It
                            // only returns the current sticky HDMI audio plug intent, which may be
                            // null.
                            receiver.onCapabilitiesChanged(CapabilityResolver.fromIntent(receiverContext, receiverContext.registerReceiver(null, new IntentFilter("android.media.action.HDMI_AUDIO_PLUG")), attributes, audioDeviceInfo, devices));
                            break;
                        }
                    }
                    break;
                case 9:
                    StateHolder holder = (StateHolder) target;
                    // The state is replaced even when the looper thread is dead. Only the posting
                    // of the update is skipped in that case, so listeners can miss it.
                    Object newState = ((StateTransform) argument).apply(holder.state);
                    holder.state = newState;
                    StateUpdate stateUpdate = new StateUpdate(holder, newState, 1);
                    HandlerWrapper handlerWrapper = (HandlerWrapper) holder.handlerWrapper;
                    if (handlerWrapper.handler.getLooper().getThread().isAlive())
                    {
                        handlerWrapper.post(stateUpdate);
                        break;
                    }
                    break;
                case 10:
                    RequestQueue requestQueue = (RequestQueue) target;
                    PendingRequest pendingRequest = (PendingRequest) argument;
                    requestQueue.executor.execute(new RequestTask(pendingRequest, requestQueue));
                    break;
                case 11:
                    LazyProvider provider = (LazyProvider) target;
                    ValueProvider providedValue = (ValueProvider) argument;
                    // provide() may succeed only once: a second call finds delegate no longer
                    // EMPTY and goes to Checks.fail.
                    if (provider.delegate == LazyProvider.EMPTY)
                    {
                        ProviderHandler providerHandler;
                        // The handler is taken and cleared, and the delegate is set, under one
                        // lock. The handler is then called outside the lock, so its callback
                        // cannot block other users of the provider.
                        synchronized (provider)
                        {
                            providerHandler = provider.handler;
                            provider.handler = null;
                            provider.delegate = providedValue;
                        }
                        providerHandler.onAvailable(providedValue);
                        break;
                    }
                    else
                    {
                        Checks.fail("provide() can be called only once.");
                        break;
                    }
                case 12:
                    LazySet lazySet = (LazySet) target;
                    ValueProvider valueProvider = (ValueProvider) argument;
                    // Under the set's lock, a provider that arrives before values exists is queued
                    // in pendingProviders. After that, its value is resolved right away and added.
                    synchronized (lazySet)
                    {
                        if (lazySet.values == null)
                        {
                            lazySet.pendingProviders.add(valueProvider);
                            break;
                        }
                        else
                        {
                            lazySet.values.add(valueProvider.get());
                            break;
                        }
                    }
                case 13:
                    releaseSubscriptions();
                    break;
                case 14:
                    Iterable subscriptions = (List) target;
                    StateSnapshot snapshot = (StateSnapshot) argument;
                    Iterator it = subscriptions.iterator();
                    while (it.hasNext())
                    {
                        Subscription subscription = (Subscription) it.next();
                        Object state = snapshot.state;
                        Condition condition = subscription.filter;
                        // Each subscription receives exactly one outcome per snapshot: Present
                        // with the condition's value when it matches, otherwise Absent.
                        Outcome outcome = condition.matches(state) ? new Present(condition.value()) : Absent.INSTANCE;
                        ResultChannel channel = subscription.channel;
                        channel.send(outcome);
                    }
                    break;
                case 15:
                    ((CrashController) target).updateFlag((String) argument, Boolean.FALSE);
                    break;
                case 16:
                    storeCustomKey();
                    break;
                case 17:
                    CrashReporter reporter = (CrashReporter) target;
                    Throwable throwable = (Throwable) argument;
                    Map map = Collections.EMPTY_MAP;
                    CrashController controller = reporter.controller;
                    Thread thread = Thread.currentThread();
                    long currentTimeMillis = System.currentTimeMillis();
                    CrashHandler crashHandler = controller.crashHandler;
                    // Non-fatal events are dropped while the crash handler reports it is handling
                    // a crash. This keeps them from interleaving with the fatal report.
                    if (crashHandler == null || !crashHandler.handlingCrash.get())
                    {
                        // The timestamp is stored in whole seconds, truncated: 12,999 ms becomes
                        // 12 s.
                        long timestampSeconds = currentTimeMillis / 1000L;
                        String sessionId = controller.currentSessionId();
                        // With no open session the event is only logged as a warning and is never
                        // persisted.
                        if (sessionId == null)
                        {
                            Log.w("FirebaseCrashlytics", "Tried to write a non-fatal exception while no session was open.", null);
                        }
                        else
                        {
                            EventMetadata eventMetadata = new EventMetadata(sessionId, timestampSeconds, map);
                            ReportingComponent coordinator = controller.reportingCoordinator;
                            String logMessage = "Persisting non-fatal event for session ".concat(sessionId);
                            // Level 2 is Log.VERBOSE, so the message is built but only printed
                            // when verbose logging is enabled for the tag.
                            if (Log.isLoggable("FirebaseCrashlytics", 2))
                            {
                                Log.v("FirebaseCrashlytics", logMessage, null);
                            }
                            coordinator.persistEvent(throwable, thread, "error", eventMetadata, false);
                        }
                    }
                    break;
                case 18:
                    CreateDigitalCredentialController.$r8$lambda$274CEehyqW22xyQS_KeKm1ZXMUE((CreateDigitalCredentialController) target, (CreateCredentialFailure) argument);
                    break;
                case 19:
                    CreatePasswordCredentialController.$r8$lambda$XIRfo0sGk007R50jaDwwyr4p0aU((CreatePasswordCredentialController) target, (CreateCredentialFailure) argument);
                    break;
                case 20:
                    CreatePublicKeyCredentialController.$r8$lambda$BRPev__kVq7w295qbsSiomk3uFU((CredentialCallback) target, (CreateCredentialResult) argument);
                    break;
                case 21:
                    CreatePublicKeyCredentialController.$r8$lambda$87J9bQWIR7JRQRUDAAURv25N6wY((CreatePublicKeyCredentialController) target, (CreateCredentialFailure) argument);
                    break;
                case 22:
                    CredentialProviderBeginSignInController.$r8$lambda$_RaDe6ZUbrDHSJWX8gfn1FerUD0((CredentialProviderBeginSignInController) target, (SignInError) argument);
                    break;
                case 23:
                    CredentialProviderBeginSignInController.$r8$lambda$7zoW7PVK_eq8WIYlTX7GtGZEz6c((CredentialProviderBeginSignInController) target, (SignInStatus) argument);
                    break;
                case 24:
                    CredentialProviderBeginSignInController.$r8$lambda$bX94tmVfw35tJWeqEKGAQZzZkaQ((CredentialProviderBeginSignInController) target, (SignInResponse) argument);
                    break;
                case 25:
                    CredentialProviderController.$r8$lambda$6Usb3RlKxkx2BBb45dTT9Y_sTP8((CredentialCallback) target, argument);
                    break;
                case 26:
                    CredentialProviderCreatePasswordController.$r8$lambda$Ouy92hLAUwNAoROWelNBYm7ZzyE((CredentialProviderCreatePasswordController) target, (CreateCredentialFailure) argument);
                    break;
                case 27:
                    CredentialProviderCreatePublicKeyCredentialController.$r8$lambda$JQpD973YytEMzThng4Yv_N47YvY((CredentialProviderCreatePublicKeyCredentialController) target, (CreateCredentialFailure) argument);
                    break;
                case 28:
                    CredentialProviderGetSignInIntentController.$r8$lambda$jigFRmIFm0Qy9WlfkuNIm3MbEEk((CredentialProviderGetSignInIntentController) target, (SignInError) argument);
                    break;
                default:
                    // Every kind not listed above, including negative values and values over 28,
                    // lands here. The casts throw ClassCastException if target and argument are
                    // not of these types.
                    CredentialProviderGetSignInIntentController.$r8$lambda$fNn2sods0o4EhIetJSRAYQ11CJQ((CredentialProviderGetSignInIntentController) target, (SignInResponse) argument);
                    break;
            }
        }
        else
        {
            Activity_Main locationActivity = (Activity_Main) target;
            JSONObject locationRequest = (JSONObject) argument;
            int locationCounter = Activity_Main.counter;

            // authorize defaults to false when absent. False reports denial instead of prompting.
            boolean authorize = locationRequest.optBoolean("authorize", false);

            if (authorize)
            {
                String[] permissions = {"android.permission.ACCESS_COARSE_LOCATION"};
                // The permission result comes back with request code 2782.
                PermissionHelper.requestPermissions(locationActivity, permissions, 2782);
            }
            else
            {
                locationActivity.sendLocationDenied();
            }
        }
    }

    /**
     * kind 13: drops every subscription for the data's key and notifies the listener for each,
     * unless the controller is released.
     */
    private void releaseSubscriptions() {
        UiController controller = (UiController) this.target;
        PlayerUiData playerUiData = (PlayerUiData) this.argument;
        if (!controller.isReleased()) {
            SubscriptionKey key = playerUiData.key;
            // Removal, size bookkeeping and listener notification all happen under the
            // controller's lock. Listeners therefore run while it is held.
            synchronized (controller) {
                SubscriptionIndex index = controller.subscriptions;
                Collection removed = (Collection) index.byKey.remove(key);
                Set released;
                // A key with no subscriptions yields an empty set, so no listener is called.
                if (removed == null) {
                    released = Collections.EMPTY_SET;
                } else {
                    // The removed entries are copied before the backing collection is cleared.
                    // Without the copy, the released set would be empty by the time it is
                    // iterated.
                    LifecycleCaptureBuffer buffer = LifecycleCaptureBuffer.create(index.expectedSize);
                    buffer.addAll(removed);
                    index.size -= removed.size();
                    removed.clear();
                    released = Collections.unmodifiableSet(buffer);
                }
                Iterator it = released.iterator();
                while (it.hasNext()) {
                    controller.listener.onRemoved((String) it.next(), playerUiData);
                }
            }
            // Terminal data leaves pendingInitial set. The flag is cleared only once applyInitial
            // reports success.
            if (controller.pendingInitial) {
                if (UiController.isTerminal(playerUiData)) {
                    return;
                }
                if (controller.applyInitial(playerUiData)) {
                    controller.pendingInitial = false;
                }
            }
        }
    }

    /**
     * kind 16: stores the truncated user id, marking it changed, and queues a disk write only when
     * it differs from the stored one.
     */
    private void storeCustomKey() {
        CrashReporter reporter = (CrashReporter) this.target;
        String userId = (String) this.argument;
        ReportingComponent metadata = reporter.controller.userMetadata;
        // The value is capped at 1024 characters before comparison, so two ids that differ only
        // after that point count as equal.
        String value = StringLimits.truncate(1024, userId);
        synchronized ((AtomicMarkableReference) metadata.userIdRef) {
            String toStoreIfChanged = (String) ((AtomicMarkableReference) metadata.userIdRef).getReference();
            // Unchanged value: nothing to persist.
            if (value == null ? toStoreIfChanged == null : value.equals(toStoreIfChanged)) {
                return;
            }
            AtomicMarkableReference atomicMarkableReference = (AtomicMarkableReference) metadata.userIdRef;
            atomicMarkableReference.set(value, true);
        }
        ((Worker) ((WorkerPool) metadata.workers).diskWorker).submit(new ComponentTask(12, metadata));
    }

    /**
     * The target and argument must match the types the case for kind casts to, or run() throws.
     */
    public DispatchRunnable(int kind, Object target, Object argument)
    {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }
}
