package unnamed;

import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRouting;
import android.os.Handler;
import android.util.Log;
import androidx.credentials.playservices.controllers.CredentialProviderController;
import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController;
import androidx.credentials.playservices.controllers.identityauth.createpassword.CredentialProviderCreatePasswordController;
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController;
import androidx.credentials.playservices.controllers.identityauth.getsigninintent.CredentialProviderGetSignInIntentController;
import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.CreatePasswordCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicMarkableReference;

// Library kinds of the first commit's merged DispatchRunnable that nothing in the app calls, moved
// here verbatim (see REPORT-E section 2b). The app kinds 0 and 1 stay in src/main/java/unnamed/DispatchRunnable.java;
// kind 16 (Crashlytics setUserId) is FirebaseCrashlytics.getInstance().setUserId in NautilusApp. Not built.
// The API 36 block of ui:oauth:request (androidx.browser's Api36Impl, inlined) needs a newer compileSdk than the build's android-all 35.
public final class DispatchRunnable implements Runnable
{

    // ---- first commit lines 63-74 ----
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


    // ---- first commit lines 536-545 ----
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

    // ---- first commit lines 562-820 ----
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

    // ---- first commit lines 843-911 ----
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

}

// first commit lines 271-287: FragmentTransaction internals (now FragmentManager.beginTransaction)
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
