/*
 * Runs one deferred action chosen by an integer kind, using four untyped slots (primary,
 * secondary, tertiary, quaternary) that a constructor fills and run() casts back to the types that
 * kind expects. Each case either finishes a future, notifies a callback, or hands work to another
 * executor, so the runnable itself holds no state beyond its slots. Any kind without its own case,
 * including 13 to 16, falls through to the default metadata-writing branch. A constructor must put
 * each slot in the position its case reads; a mismatch fails with ClassCastException only when
 * run() executes.
 */
package unnamed;

// Not built. The library kinds of unnamed.BridgeMessageTask, moved verbatim out of
// src/main/java: media3-session lambdas (kinds 0, 2-12), datatransport DefaultScheduler (1),
// WorkManager launchOperation / registerRescheduling (17, 18) and Crashlytics UserMetadata
// (default), with the constructors only they use. The real libraries hold this code.

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.Trace;
import android.os.VibrationEffect;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.session.legacy.MediaDescriptionCompat;
import androidx.media3.session.legacy.MediaSessionCompat;
import androidx.work.impl.WorkDatabase;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;
import com.brivavan.mobile.android.nautilus.data.TitleMetadata;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;
import com.brivavan.mobile.android.nautilus.ui.diagnostics.Activity_Diagnostics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable that performs one of several deferred actions, selected by its kind.
 */
public final class BridgeMessageTask implements Runnable {

    /**
     * Builds a kind 6 task: the dispatcher, block id, argument bundle and response listener go
     * into the four slots that case 6 reads, and the callId argument is not stored.
     */
    public BridgeMessageTask(RequestDispatcher dispatcher, UiHolder callId, String blockId, Bundle rpcArgs, ResponseFuture listener) {
        this.kind = 6;
        this.primary = dispatcher;
        this.secondary = blockId;
        this.tertiary = rpcArgs;
        this.quaternary = listener;
    }

    /**
     * A single switch over kind does all the work; each case ends with its own return, so no case
     * falls through into the next.
     */
    @Override
    public final void run() {
        int kind = this.kind;
        switch (kind) {
            case 0: {
                EventDispatcher dispatcher = (EventDispatcher) this.primary;
                AtomicBoolean cancelled = (AtomicBoolean) this.secondary;
                EventTask task = (EventTask) this.quaternary;
                AtomicBoolean skipped = (AtomicBoolean) this.tertiary;
                // Checking the cancelled flag and dispatching under dispatcher.lock makes the two
                // steps atomic with respect to other code holding that lock, so a cancel cannot
                // slip in between them.
                synchronized (dispatcher.lock) {
                    if (cancelled.get()) {
                        // Setting skipped tells whoever shares this flag that the task was never
                        // dispatched.
                        skipped.set(true);
                    } else {
                        dispatcher.dispatch(task);
                    }
                }
                return;
            }
            // Hands one event to a named transport backend and reports the outcome through the
            // callback: null means it was scheduled, an exception means it was not.
            case 1: {
                TransportScheduler scheduler = (TransportScheduler) this.primary;
                EventRecord event = (EventRecord) this.secondary;
                String transportName = event.backendName;
                Callback callback = (Callback) this.tertiary;
                EventPayload eventPayload = (EventPayload) this.quaternary;
                Logger logger = TransportScheduler.LOG;
                try {
                    Backend backend = scheduler.backendRegistry.get(transportName);
                    // An unknown backend name is not thrown; the warning text is logged and also
                    // wrapped in an IllegalArgumentException given to the callback.
                    if (backend == null) {
                        String warning = "Transport backend '" + transportName + "' is not registered";
                        logger.warning(warning);
                        callback.onComplete(new IllegalArgumentException(warning));
                    } else {
                        EventPayload adaptedEvent = ((BackendAdapter) backend).decorate(eventPayload);
                        // The decorated event, not the original payload, is what gets stored
                        // through the guard's critical section.
                        scheduler.guard.runCriticalSection(new ScheduleTask(scheduler, event, adaptedEvent, 3));
                        callback.onComplete(null);
                    }
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    callback.onComplete(e);
                }
                return;
            }
            // Runs once per finished bitmap load; only the call that brings the shared counter up
            // to items.size() builds the result, so with 3 items the first two calls return early
            // and the third assembles the list.
            case 2: {
                AtomicInteger counter = (AtomicInteger) this.primary;
                ItemList items = (ItemList) this.secondary;
                ArrayList futures = (ArrayList) this.tertiary;
                AbstractResult resultFuture = (ResultFuture) this.quaternary;
                if (counter.incrementAndGet() == items.size()) {
                    ArrayList list = new ArrayList<>();
                    // The loop runs over futures but reads items at the same index, so items must
                    // have at least as many entries as futures.
                    for (int index = 0; index < futures.size(); index++) {
                        ImageResult pending = (ImageResult) futures.get(index);
                        Bitmap bitmap = null;
                        if (pending != null) {
                            try {
                                // A null future or a failed load leaves bitmap null, and the entry
                                // is still added without artwork instead of being dropped.
                                bitmap = (Bitmap) MailComposer.getDone(pending);
                            } catch (CancellationException | ExecutionException e) {
                                Logs.warning("MLSLegacyStub", "Failed to get bitmap", e);
                            }
                        }
                        list.add(Converters.toListItem((MediaEntry) items.get(index), bitmap));
                    }
                    resultFuture.set(list);
                }
                return;
            }
            // Subscribes the controller to parentId only if it holds permission code 50001;
            // without it the request is silently ignored.
            case 3: {
                SessionStub stub = (SessionStub) this.primary;
                ControllerHandle controller = (ControllerHandle) this.secondary;
                Bundle params = (Bundle) this.tertiary;
                String parentId = (String) this.quaternary;
                ViewData session = stub.session;
                if (stub.permissions.isAllowed(controller, 50001)) {
                    session.subscribe(controller, parentId, Converters.convertBundle(session.converter, params));
                }
                return;
            }
            // Fetches one item for a controller and completes holder with the converted result; a
            // controller lacking permission code 50004 gets null at once.
            case 4: {
                SessionStub stub = (SessionStub) this.primary;
                ControllerHandle controller = (ControllerHandle) this.secondary;
                ResultHolder holder = (ResultHolder) this.tertiary;
                String mediaId = (String) this.quaternary;
                if (!stub.permissions.isAllowed(controller, 50004)) {
                    holder.set(null);
                } else {
                    ViewData session = stub.session;
                    UiHolder owner = session.holder;
                    ControllerHandle resolved = session.resolveController(controller);
                    ChainedFuture future = Registrar.getItem(owner, resolved, mediaId);
                    // The listener on the raw item future runs on the executor built from
                    // ErrorAction, separately from the transformed chain below.
                    future.addListener(new RunnableAction(session, future, controller, 0), new ErrorAction(session, 0));
                    ResultFuture transformed = FutureHelpers.transform(future, new ResultTransform(stub, 0));
                    // The inline executor copies the transformed result into holder on whichever
                    // thread completes the transform.
                    transformed.addListener(new ResultListener(transformed, holder, 0), InlineExecutor.INSTANCE);
                }
                return;
            }
            // Cleans up a subscription whose request did not succeed.
            case 5: {
                ViewData session = (ViewData) this.primary;
                ResultFuture future = (ResultFuture) this.secondary;
                ControllerHandle controller = (ControllerHandle) this.tertiary;
                String parentId = (String) this.quaternary;
                LibraryResult result = (LibraryResult) ViewData.getDoneOrNull(future);
                // A future that is not done or that failed gives null; either that or a nonzero
                // resultCode (for example -3) removes the controller's subscription to parentId.
                if (result == null || result.resultCode != 0) {
                    session.removeSubscription(controller, parentId);
                }
                return;
            }
            case 6: {
                RequestDispatcher dispatcher = (RequestDispatcher) this.primary;
                String blockId = (String) this.secondary;
                Bundle rpcArgs = (Bundle) this.tertiary;
                ResponseFuture listener = (ResponseFuture) this.quaternary;
                // Only moves the request onto the dispatcher's executor, so the actual request
                // work runs there rather than on the calling thread.
                dispatcher.executor.execute(new RequestTask(dispatcher, listener, blockId, rpcArgs));
                return;
            }
            case 7: {
                RequestDispatcher dispatcher = (RequestDispatcher) this.primary;
                AbstractResult future = (ResponseFutureHolder) this.secondary;
                Response response = (Response) this.tertiary;
                UiHolder holder = (UiHolder) this.quaternary;
                try {
                    // A zero timeout means the future must already be complete; if it is not, the
                    // TimeoutException path drops the session.
                    ResponseFuture result = (ResponseFuture) future.get(0L, TimeUnit.MILLISECONDS);
                    // The pending flag on the response target is cleared only while the dispatcher
                    // still counts this holder as active.
                    if (dispatcher.isActive(holder)) {
                        response.owner.setPending(response.target, false);
                    }
                    result.onResponse(response);
                } catch (CancellationException | ExecutionException | InterruptedException | TimeoutException e) {
                    dispatcher.sessions.remove(holder);
                }
                return;
            }
            // Same counting scheme as kind 2, but builds session queue items and pushes the whole
            // queue in one setQueue call once every bitmap future has been handled.
            case 8: {
                LegacyStub stub = (LegacyStub) this.primary;
                AtomicInteger counter = (AtomicInteger) this.secondary;
                ArrayList items = (ArrayList) this.tertiary;
                ArrayList futures = (ArrayList) this.quaternary;
                if (counter.incrementAndGet() == items.size()) {
                    ArrayList list = new ArrayList<>();
                    for (int index = 0; index < futures.size(); index++) {
                        ImageResult pending = (ImageResult) futures.get(index);
                        Bitmap bitmap = null;
                        if (pending != null) {
                            try {
                                bitmap = (Bitmap) MailComposer.getDone(pending);
                            } catch (CancellationException | ExecutionException e) {
                                Logs.warning("MediaSessionLegacyStub", "Failed to get bitmap", e);
                            }
                        }
                        MediaDescriptionCompat description = Converters.toDescription((MediaEntry) items.get(index), bitmap);
                        // Each queue item's id is its position in the list, so the third entry
                        // gets id 2.
                        long queueId = index == -1 ? -1L : index;
                        list.add(new MediaSessionCompat.QueueItem(description, queueId));
                    }
                    ((LegacySession) stub.owner).compat.setQueue(list);
                }
                return;
            }
            // Captures a controller snapshot for a thread waiting on the latch.
            case 9: {
                SessionStub stub = (SessionStub) this.primary;
                AtomicReference reference = (AtomicReference) this.secondary;
                ControllerHandle controller = (ControllerHandle) this.tertiary;
                Latch latch = (Latch) this.quaternary;
                // The reference is written before the latch opens, so a thread released by the
                // latch reads the new snapshot.
                reference.set(stub.controllerManager.snapshotFor(controller));
                latch.open();
                return;
            }
            // Connects a controller to the session and sends it the initial connection state.
            case 10: {
                ConnectionHolder holder = (ConnectionHolder) this.primary;
                ControllerHandle controller = (ControllerHandle) this.secondary;
                ViewData session = (ViewData) this.tertiary;
                Callback2 callback = (Callback2) this.quaternary;
                EventDispatcher dispatcher = holder.dispatcher;
                boolean connected = false;
                try {
                    // The controller leaves the pending set first, so even the early returns below
                    // do not leave it pending.
                    holder.pendingControllers.remove(controller);
                    // Returning here, at the unknown-sequencer check, or at the second release
                    // check leaves connected false, so the finally block still disconnects the
                    // callback.
                    if (session.isReleased()) {
                        return;
                    }
                    ControllerRecord record = (ControllerRecord) controller.record;
                    IBinder binder = record.callback.asBinder();
                    Registry result = session.connect(controller);
                    PlayerError playerCommands = result.playerCommands;
                    // A repeated connection request is only logged; the controller is registered
                    // again below.
                    if (dispatcher.isConnected(controller)) {
                        Logs.warn("MediaSessionStub", "Controller " + controller + " has sent connection request multiple times");
                    }
                    dispatcher.addController(binder, controller, result.commands, playerCommands);
                    Sequencer sequencer = dispatcher.getSequencer(controller);
                    if (sequencer == null) {
                        Logs.warn("MediaSessionStub", "Ignoring connection request from unknown controller info");
                        return;
                    }
                    PlayerSnapshot playerInfo = session.playerInfo;
                    SessionState state = session.state;
                    CommandFilter filter = session.commandFilter;
                    // With a command filter set, the dispatcher's command sets for this
                    // controller, the session state and the player commands are all narrowed
                    // before being sent.
                    if (filter != null) {
                        dispatcher.updateCommands(controller, filter, playerCommands);
                        state = ViewData.restrictState(state, filter);
                        playerCommands = ViewData.restrictPlayerCommands(playerCommands);
                    }
                    SessionState visibleState = holder.visibleState(state);
                    MediaSession.Token token = ((TokenHolder) session.owner.legacyStub.holder).compatToken.token;
                    PendingIntent sessionActivity = session.sessionActivity;
                    // Custom layout and button preferences from the connect result take
                    // precedence; a null value falls back to the session's defaults.
                    ItemList layout = result.layout == null ? session.defaultLayout : result.layout;
                    ItemList buttonPreferences = result.buttonPreferences == null ? session.defaultButtonPreferences : result.buttonPreferences;
                    ItemList commandButtons = session.commandButtons;
                    SessionCommandSet commands = result.commands;
                    PlayerError availableCommands = playerInfo.availableCommands();
                    Bundle extras = new Bundle(session.stub.settings.extras);
                    Bundle sessionExtras = session.sessionExtras;
                    ConnectionState connectionState = new ConnectionState(1010001300, 9, holder, sessionActivity, layout, buttonPreferences, commandButtons, commands, playerCommands, availableCommands, extras, sessionExtras, visibleState, token);
                    // Release is checked again because the session may have been released while
                    // the connection state was being built.
                    if (session.isReleased()) {
                        return;
                    }
                    boolean sent = true;
                    try {
                        int sequence = sequencer.nextSequence();
                        Bundle bundle;
                        // An in-process callback gets the state object wrapped in a binder, while
                        // any other callback gets a bundle serialized for the controller's
                        // version.
                        if (callback instanceof InProcessCallback) {
                            bundle = new Bundle();
                            bundle.putBinder(ConnectionState.BINDER_KEY, new ConnectionBinder(connectionState));
                        } else {
                            bundle = connectionState.toBundle(controller.version);
                        }
                        callback.onConnected(sequence, bundle);
                    } catch (RemoteException e) {
                        sent = false;
                    }
                    connected = sent;
                    if (connected && (!session.restrictSystemController || !ViewData.isSystemController(controller))) {
                        session.postConnectHooks.getClass();
                    }
                } finally {
                    // a controller that did not get connected is told to disconnect
                    if (!connected) {
                        SessionHelpers.disconnect(callback);
                    }
                }
                return;
            }
            // Runs an action against a future and reports only completion or failure through
            // settableFuture.
            case 11: {
                ViewData session = (ViewData) this.primary;
                AbstractResult settableFuture = (ResultFuture) this.secondary;
                ConsumerAction consumerAction = (ConsumerAction) this.tertiary;
                ImageResult listenableFuture = (ImageResult) this.quaternary;
                // A released session completes the future with null without running the action.
                if (session.isReleased()) {
                    settableFuture.set(null);
                } else {
                    try {
                        consumerAction.accept(listenableFuture);
                        settableFuture.set(null);
                    } catch (Throwable e) {
                        settableFuture.setException(e);
                    }
                }
                return;
            }
            // Passes the current player info to the listener for this controller unless the
            // session has been released.
            case 12: {
                ViewData session = (ViewData) this.primary;
                ListenerHolder listener = (ListenerHolder) this.secondary;
                ControllerHandle controller = (ControllerHandle) this.tertiary;
                List list = (List) this.quaternary;
                if (!session.isReleased()) {
                    listener.apply(session.playerInfo, controller, list);
                }
                return;
            }
            // Runs an operation, publishes its state to the notifier, then completes the future
            // with the same state.
            case 17: {
                String sectionName = (String) this.primary;
                Runner task = (Runner) this.secondary;
                Notifier notifier = (Notifier) this.tertiary;
                Completer completer = (Completer) this.quaternary;
                // The trace flag is read once, so beginSection and endSection are always paired
                // even if tracing is switched on or off mid-run.
                boolean tracing = Utils.isTraceEnabled();
                try {
                    if (tracing) {
                        Trace.beginSection(Utils.traceName(sectionName));
                    }
                    try {
                        task.execute();
                        OperationState success = OperationStates.SUCCESS;
                        notifier.setState(success);
                        completer.set(success);
                    } catch (Throwable e) {
                        // Failure is recorded in the notifier before the future fails, the same
                        // order as on success.
                        notifier.setState(new Failure(e));
                        completer.setException(e);
                    }
                } finally {
                    if (tracing) {
                        Trace.endSection();
                    }
                }
                return;
            }
            // Reschedules one unit of work across all schedulers.
            case 18: {
                List schedulers = (List) this.primary;
                Registry2 work = (Registry2) this.secondary;
                Tracker configuration = (Tracker) this.tertiary;
                WorkDatabase workDatabase = (WorkDatabase) this.quaternary;
                // Every scheduler first cancels the work by id, so the schedule call below starts
                // from no existing registration in any of them.
                for (WorkScheduler scheduler : (List<WorkScheduler>) schedulers) {
                    scheduler.cancel(work.id);
                }
                WorkSchedulers.schedule(configuration, workDatabase, schedulers);
                return;
            }
            // Writes per-session metadata: user id, custom keys and rollout state, each only when
            // present.
            default: {
                Session session = (Session) this.primary;
                String sessionId = (String) this.secondary;
                Map map = (Map) this.tertiary;
                List list = (List) this.quaternary;
                MetadataWriter writer = (MetadataWriter) session.store;
                AtomicMarkableReference userIdRef = (AtomicMarkableReference) session.userIdRef;
                // The user id is written only when the markable reference holds a non-null value;
                // the mark is not consulted.
                if ((String) userIdRef.getReference() != null) {
                    writer.writeUserId(sessionId, (String) userIdRef.getReference());
                }
                // With an empty key map nothing is written and any existing keys file is left as
                // it is.
                if (!map.isEmpty()) {
                    writer.writeKeys(sessionId, map, false);
                }
                if (!list.isEmpty()) {
                    File file = writer.fileStore.getSessionFile(sessionId, "rollouts-state");
                    if (list.isEmpty()) {
                        MetadataWriter.deleteFile(file, "Rollout state is empty for session: " + sessionId);
                    } else {
                        BufferedWriter bufferedWriter = null;
                        try {
                            String serialized = MetadataWriter.serializeRollouts(list);
                            // The file is written with the writer's CHARSET and flushed before the
                            // finally block closes it.
                            bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), MetadataWriter.CHARSET));
                            bufferedWriter.write(serialized);
                            bufferedWriter.flush();
                        } catch (Exception e) {
                            Log.w("FirebaseCrashlytics", "Error serializing rollouts state.", e);
                            MetadataWriter.safeDelete(file);
                        } finally {
                            Closer.closeQuietly(bufferedWriter, "Failed to close rollouts state file.");
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Builds a kind 0 task; note the task goes into quaternary and the skipped flag into tertiary,
     * matching the slots case 0 reads.
     */
    public BridgeMessageTask(EventDispatcher dispatcher, AtomicBoolean cancelled, EventTask task, AtomicBoolean skipped) {
        this.kind = 0;
        this.primary = dispatcher;
        this.secondary = cancelled;
        this.quaternary = task;
        this.tertiary = skipped;
    }

    /**
     * Generic constructor for any kind, mapping its four arguments to the slots in order; the
     * outer argument is not stored.
     */
    public BridgeMessageTask(Object outer, Serializable first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.primary = first;
        this.secondary = second;
        this.tertiary = third;
        this.quaternary = fourth;
    }

}
