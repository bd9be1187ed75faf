/*
 * Runs one deferred job, chosen by an integer kind, with four untyped arguments that are fixed
 * when the task is built; run() casts them according to the kind. Kind 16 routes a message from
 * the web client by its top-level topic. The targets include event posts on MessageBus, speech,
 * the activity queue, settings and chooser intents, the key-value bank, haptics, shortcuts and
 * readiness handling on the ClientBridge. Kinds 14 and 15 make sure a title's book session has a
 * manifest and then queue a kind 13 task on the media service executor. Kind 13 picks the spine
 * index and offset that playback starts from and hands them to a callback.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;


import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;
import com.brivavan.mobile.android.nautilus.data.TitleMetadata;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;
import com.brivavan.mobile.android.nautilus.ui.Activity_Diagnostics;

import java.util.ArrayList;
import java.util.List;

import androidx.media3.common.MediaItem;

import com.google.common.util.concurrent.SettableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable that performs one of several deferred actions, selected by its kind.
 */
public final class BridgeMessageTask implements Runnable {
    /**
     * Selects the branch in run(): 13, 14, 15 or 16. Any other value makes run() do nothing. The
     * type and meaning of the four Object fields below depend on it.
     */
    public final int kind;
    /**
     * For kind 16, primary, secondary, tertiary and quaternary hold the ClientBridge, the full
     * action name, the JSON message and its top-level topic. The constructor's third argument goes
     * to tertiary and its fourth to quaternary, which is not the order the fields are declared in
     * here.
     */
    public final Object primary;
    public final Object secondary;
    public final Object quaternary;
    public final Object tertiary;

    // Routes a message from the web client by its top-level topic
    private void dispatchBridgeMessage() {
        // These casts fix the argument order for a kind 16 task; a mismatched argument fails here
        // with a ClassCastException before any routing happens.
        ClientBridge clientBridge = (ClientBridge) this.primary;
        String actionName = (String) this.secondary;
        JSONObject message = (JSONObject) this.tertiary;
        String topLevel = (String) this.quaternary;

        // Names ending in ":reveal" or ":conceal" change viewState only when they are one of the
        // four listed; a name such as "foo:reveal" leaves it unchanged. No return follows, so a
        // transition such as "auth:view:reveal" still reaches the topic switch below and is posted
        // as an event there.
        boolean isViewTransition = actionName.endsWith(":reveal") || actionName.endsWith(":conceal");
        if (isViewTransition) {
            switch (actionName) {
                case "auth:view:reveal":
                    clientBridge.viewState = 1;
                    break;
                case "bifocal:view:reveal":
                    clientBridge.viewState = 2;
                    break;
                case "auth:view:conceal":
                case "bifocal:view:conceal":
                    clientBridge.viewState = 3;
                    break;
            }
        }

        // Failure reports for any view are posted as events and end handling here, before the
        // topic switch, so topic handlers such as "bifocal" never see them.
        if (actionName.endsWith(":view:failure")) {
            EventMessage failureEvent = new EventMessage(message);
            MessageBus.instance.post(failureEvent);
            return;
        }

        // Topics not listed fall to the default case and are dropped with no reply and no log.
        switch (topLevel) {
            case "client":
                EventMessage clientEvent = new EventMessage(message);
                MessageBus.instance.post(clientEvent);
                return;
            case "speechproxy":
                // The speech controller is created lazily and kept on the app, so parameters set
                // by one message stay in effect for later speak and cancel messages.
                NautilusApp app1 = clientBridge.app;
                SpeechController speechController = app1.speechController;
                if (speechController == null) {
                    speechController = new SpeechController();
                    app1.speechController = speechController;
                }

                switch (actionName) {
                    case "speechproxy:speak":
                        try {
                            // Missing fields fall back to empty text and to a pitch, rate and
                            // volume of 1.0; the doubles are narrowed to float for the controller.
                            String text = message.optString("text", "");

                            float pitch = (float) message.optDouble("pitch", 1d);
                            float rate = (float) message.optDouble("rate", 1d);
                            float volume = (float) message.optDouble("volume", 1d);

                            // The voice stays an empty string unless the message carries a "voice"
                            // object; only its "name" field is used.
                            String voice = "";
                            JSONObject voiceSettings = message.optJSONObject("voice");
                            if (voiceSettings != null) {
                                String voiceName = voiceSettings.optString("name");
                                if (voiceName != null) {
                                    voice = voiceName;
                                }
                            }

                            speechController.speak(text, pitch, rate, volume, voice);
                        } catch (Throwable e) {
                            // Any failure while speaking is logged and the controller is reset, so
                            // a later message does not reuse its state.
                            DiagnosticLog.logError(11003, e);
                            speechController.reset();
                        }
                        break;
                    case "speechproxy:parameters":
                        // The source defaults to "bifocal" when the message does not name one.
                        String source = message.optString("source", "bifocal");
                        speechController.source = source;
                        // Every parameters message shuts down the engine it replaces and builds a
                        // new one with the controller's init listener.
                        speechController.reset();
                        speechController.textToSpeech = new TextToSpeech(NautilusApp.instance, speechController.initListener);
                        break;
                    case "speechproxy:cancel":
                        // Without a TextToSpeech from an earlier "speechproxy:parameters"
                        // message there is nothing to stop.
                        TextToSpeech tts = speechController.textToSpeech;
                        if (tts == null) {
                            break;
                        }

                        tts.stop();
                        break;
                }

                break;
            case "network":
                // Only "network:info" is handled, and it asks the app to update its network state;
                // other network actions are ignored.
                switch (actionName) {
                    case "network:info":
                        NautilusApp app = clientBridge.app;
                        app.updateNetworkState(true);
                        break;
                }
                break;
            case "dervish":
                // The queue is read from the app, not from the bridge; both actions below work on
                // it.
                ActivityQueue queue = clientBridge.app.activityQueue;

                switch (actionName) {
                    case "dervish:activity:dispatch":
                        // normalize runs on the incoming record before its id is read and before
                        // it is merged.
                        ActivityRecord dispatchedRecord = new ActivityRecord(message);
                        dispatchedRecord.normalize();

                        try {
                            // Merging into the record found or created for the same id keeps one
                            // record per id. The merged record then replaces the map entry under
                            // that id and is dispatched. Any failure is logged and ends handling.
                            ActivityRecord existingRecord = queue.findOrCreate(dispatchedRecord.getId());
                            existingRecord.merge(dispatchedRecord);

                            queue.tasks.put(existingRecord.getId(), existingRecord);
                            queue.dispatch(existingRecord, Boolean.TRUE);
                        } catch (Throwable e) {
                            DiagnosticLog.logError(2017, e);
                            return;
                        }
                        break;
                    case "dervish:activity:pending":
                        // If "activities" is missing or is not an array, the list stays empty;
                        // entries read before a failure are kept. Either way the report below is
                        // still made. Example: {"activities":["a","b"]} reports ["a","b"], and a
                        // message without the key reports an empty list.
                        ArrayList<String> pendingActivities = new ArrayList<>();
                        try {
                            JSONArray activityArray = message.getJSONArray("activities");
                            for (int i = 0; i < activityArray.length(); i++) {
                                String item = activityArray.optString(i);
                                pendingActivities.add(item);
                            }
                        } catch (Throwable e) {
                            // no pending activities, continue
                        }

                        // A missing source is passed on as the empty string that optString
                        // returns.
                        String source = message.optString("source");
                        queue.reportPending(source, pendingActivities);
                        break;
                }
                return;
            case "audioproxy":
                AudioProxyMessage proxyEvent = new AudioProxyMessage(message);
                MessageBus.instance.post(proxyEvent);
                return;
            case "notifier":
                Tracker tracker = clientBridge.app.tracker;
                tracker.handleMessage(actionName, message);
                return;
            case "feedback":
                EventMessage feedbackEvent = new EventMessage(message);
                MessageBus.instance.post(feedbackEvent);
                return;
            case "auth":
                EventMessage authEvent = new EventMessage(message);
                MessageBus.instance.post(authEvent);
                return;
            case "diagnostics":
                Context context = clientBridge.app;
                switch (actionName) {
                    case "diagnostics:log:email":
                        // An empty log is not emailed. Instead a DelayedTask(1) is posted to the
                        // main looper and the request ends there.
                        if (DiagnosticLog.getLogSize() <= 0) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new DelayedTask(1));
                            return;
                        }

                        DiagnosticLog.emailLog(message.optString("toAddress"), message.optString("subject"), message.optString("body"));
                        return;
                    case "diagnostics:platform-settings":
                        // "app" applies when the message has no "settings" value, and any
                        // unrecognised value also opens the app details page through the default
                        // case.
                        String settings = message.optString("settings", "app");
                        if (settings == null) {
                            return;
                        }

                        Intent intent = new Intent();
                        // FLAG_ACTIVITY_NEW_TASK is needed by startActivity when it is called on a
                        // Context that is not an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        switch (settings) {
                            case "app-notifications":
                                // SDK 26 and later have a per-app notification settings screen,
                                // chosen by the package extra. Older versions fall back to the app
                                // details page through a package: URI.
                                if (Build.VERSION.SDK_INT > 25) {
                                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                    intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                                } else {
                                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                                }
                                break;
                            case "app-geolocation-permissions":
                                intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                                break;
                            case "network":
                                // Up to SDK 28 this opens the wireless settings screen; from SDK
                                // 29 it opens the internet connectivity panel.
                                intent.setAction(Build.VERSION.SDK_INT <= 28 ? "android.settings.WIRELESS_SETTINGS" : "android.settings.panel.action.INTERNET_CONNECTIVITY");
                                break;
                            case "app-language":
                                intent.setAction("android.settings.APP_LOCALE_SETTINGS");
                                intent.setData(Uri.parse("package:" + context.getPackageName()));
                                break;
                            case "app":
                            default:
                                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.setData(Uri.parse("package:" + context.getPackageName()));
                                break;
                        }

                        // The log call is wrapped so that a logging failure cannot stop the
                        // settings screen from opening.
                        try {
                            DiagnosticLog.log(3, 0, "SETTINGS", "go to " + settings + " settings");
                        } catch (Throwable e) {
                        }

                        context.startActivity(intent);
                        return;
                    case "diagnostics:show":
                        // Opens the diagnostics activity in a new task; the message content is not
                        // used.
                        Intent diagnosticsIntent = new Intent(context, Activity_Diagnostics.class);
                        diagnosticsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(diagnosticsIntent);
                        return;
                    case "diagnostics:client:error":
                        try {
                            // Only a message with an "error" object is reported. getJSONObject
                            // throws when the value is not an object, and the catch below then
                            // drops the report silently.
                            if (!message.has("error")) {
                                return;
                            }

                            JSONObject error = message.getJSONObject("error");
                            if (error == null) {
                                return;
                            }

                            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                            // The user agent stays empty when no client web view exists, so the
                            // "UA" key is still set on each report.
                            String userAgent = "";
                            UserAgentProvider mainWebView = NautilusApp.instance.clientWebView;
                            if (mainWebView != null) {
                                userAgent = mainWebView.getUserAgent();
                            }

                            crashlytics.setCustomKey("UA", userAgent);
                            FirebaseCrashlytics.getInstance().setCustomKey("Connection UA", NautilusApp.instance.getUserAgent());
                            // Both user agent keys are set first so that they are attached to this
                            // record. The client error's JSON text is wrapped in a DiagnosticEvent
                            // and recorded as a non-fatal exception.
                            FirebaseCrashlytics.getInstance().recordException(new DiagnosticEvent(3, error.toString()));
                        } catch (Throwable e) {
                            return;
                        }
                }

                return;
            case "bifocal":
                NautilusApp app3 = clientBridge.app;
                switch (actionName) {
                    case "bifocal:view:open":
                        // bookFormat is set before the web view check, so it changes even when the
                        // open is skipped. It is true only when "format" is exactly "book".
                        clientBridge.bookFormat = message.optString("format").equals("book");

                        try {
                            // Without a bifocal web view the open is ignored and no failure is
                            // reported.
                            if (app3.bifocalWebView == null) {
                                return;
                            }

                            String url = message.optString("url");
                            String openbookURL = message.optString("openbookURL");
                            // reload defaults to false. A missing url or openbookURL reads as an
                            // empty string and skips the rebuild check below.
                            boolean forceReload = message.optBoolean("reload", false);

                            DiagnosticLog.log(2, 0, "BIFOCAL-4690", "bifocal:view:open - url: " + url + " | openbookUrl: " + openbookURL);

                            // check for a repeat of the same request and skip it
                            if (!url.isEmpty() && !openbookURL.isEmpty()) {
                                // An existing openbook is rebuilt if any one of these holds:
                                // reload is forced, nothing is open, the url differs, the current
                                // one is stale or has an error, or its openbook url carries a
                                // query string. Example: same url, fresh, no error and no "?"
                                // means nothing is rebuilt, but the post below still sends the open
                                // task.
                                if (forceReload || app3.currentOpenbook == null || app3.currentOpenbook.url == null || !app3.currentOpenbook.url.equals(url) || app3.currentOpenbook.isStale() || app3.currentOpenbook.error != null || app3.currentOpenbook.openbookUrl.contains("?")) {
                                    // Ensure previous state is cleared
                                    app3.clearOpenbook();

                                    // Ensure any online playback has stopped
                                    NautilusMediaPlayer mediaPlayer = app3.mediaService.audioPlayer;
                                    // A missing audio player throws here, and the outer catch
                                    // turns that into a bifocal view failure with an empty url.
                                    if (mediaPlayer == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("audioPlayer");
                                        throw null;
                                    }

                                    // Playback is stopped only when the player reports an active
                                    // state, and this happens before the new session is built.
                                    if (mediaPlayer.hasActiveState()) {
                                        app3.mediaService.handleStop();
                                    }

                                    BookSession newOpenbook = new BookSession(url, openbookURL);

                                    // With an error on the new session, a view failure is posted
                                    // with the openbook url and the session is not made current.
                                    ErrorInfo error = newOpenbook.error;
                                    if (error != null) {
                                        NautilusApp.postViewFailure("bifocal", error, openbookURL);
                                    } else {
                                        app3.setCurrentOpenbook(newOpenbook);

                                        // The cookie flush is best effort: any failure is ignored
                                        // and the open continues.
                                        LogWriter cookieHandler = app3.cookieHandler;
                                        try {
                                            cookieHandler.cookieManager.flush();
                                        } catch (Throwable e) {
                                        }

                                        // Only a playable session is handed to the media service,
                                        // tagged as opened from the bifocal view.
                                        if (app3.currentOpenbook.isPlayable()) {
                                            app3.mediaService.prepareBook(app3.currentOpenbook, OpenSource.BIFOCAL);
                                        }
                                    }
                                }
                            }

                            // The open task is also posted when url or openbookURL was empty and
                            // an older session without an error is still current; in that case it
                            // carries the empty url.
                            if (app3.currentOpenbook != null && app3.currentOpenbook.error == null) {
                                app3.handler.post(new OpenBookTask(2, app3, url));
                            }
                        } catch (Throwable e) {
                            // Any failure during the open, including the missing-player case, is
                            // reported as a bifocal view failure with an empty url.
                            ErrorInfo errorInfo = new ErrorInfo(0, "Error handling bifocal open message", e);
                            NautilusApp.postViewFailure("bifocal", errorInfo, "");
                        }

                        break;
                    default:
                        // Every other bifocal action is passed on as a generic event.
                        EventMessage bifocalEvent = new EventMessage(message);
                        MessageBus.instance.post(bifocalEvent);
                        break;
                }
                return;
            case "bank":
                switch (actionName) {
                    case "bank:write":
                        try {
                            // scope is read with optString, so a missing scope becomes an empty
                            // bank name.
                            String scope = message.optString("scope");

                            String key = null;
                            if (message.has("key")) {
                                key = message.optString("key");
                            }

                            // value stays null when the message has no "value" key and is passed
                            // on that way.
                            String value = null;
                            if (message.has("value")) {
                                value = message.optString("value");
                            }

                            // A message without "key" saves nothing. Writes to the two sentry keys
                            // also go to onSentryWrite before the save, with the message source or
                            // an empty string.
                            if (key != null) {
                                if ((key.equals("sentry.chip") || key.equals("sentry.identity"))) {
                                    clientBridge.onSentryWrite(scope, key, value, message.optString("source", ""));
                                }

                                // Each write saves one entry that holds a single key in the named
                                // bank.
                                StorageEntry entry = new StorageEntry();
                                entry.bankName = scope;
                                entry.values.put(key, value);

                                clientBridge.app.bankStore.save(entry);
                            }

                        } catch (Throwable e) {
                            DiagnosticLog.logError(3021, e);
                        }

                        break;
                    case "bank:read":
                        // Stays null when "scopes" is missing or not an array, and null is still
                        // sent below. If a failure happens mid-loop, the response
                        // already holds "name" and "dest" but no "scopes".
                        JSONObject response = null;

                        try {
                            String requestSource = message.optString("source");

                            // Example: {"scopes":["a","b"],"source":"x"} sends
                            // {"name":"bank:read","dest":"x","scopes":{"a":{...},"b":{}}}, where a
                            // scope with no stored entry maps to an empty object.
                            JSONArray scopeArray = message.optJSONArray("scopes");
                            if (scopeArray != null) {
                                response = new JSONObject();
                                response.accumulate("name", "bank:read");
                                response.accumulate("dest", requestSource);

                                JSONObject scopeMap = new JSONObject();

                                for (int i = 0; i < scopeArray.length(); i++) {
                                    JSONObject entry1 = new JSONObject();

                                    String scope1 = scopeArray.getString(i);

                                    // onScopeRead sees each query result, including a null or
                                    // empty one, before the result is converted.
                                    ArrayList<StorageEntry> entry1List = clientBridge.app.bankStore.query(scope1, null);
                                    clientBridge.onScopeRead(scope1, entry1List, requestSource);

                                    // Only the first stored entry of a scope is returned; further
                                    // entries are not sent.
                                    if (entry1List != null && entry1List.size() > 0) {
                                        StorageEntry entry1Entry = entry1List.get(0);
                                        entry1 = entry1Entry.toJson();
                                    }

                                    // accumulate is used rather than put, so a scope listed twice
                                    // becomes a JSON array of two objects under that name.
                                    scopeMap.accumulate(scope1, entry1);
                                }

                                response.accumulate("scopes", scopeMap);
                            }
                        } catch (Throwable e) {
                            DiagnosticLog.logError(3020, e);
                        }

                        ClientBridge.send(response);
                        break;
                    case "bank:wipe:all":
                        BankStore database = clientBridge.app.bankStore;
                        // The wipe holds the database object's lock, so it does not interleave
                        // with other code synchronized on the same object. open runs first
                        // so the delete has an open handle.
                        synchronized (database) {
                            try {
                                database.open();
                                ((SQLiteDatabase) database.owner).delete("b", null, null);
                            } catch (Throwable e) {
                                DiagnosticLog.logError(6001, e);
                            }
                        }

                        // Runs whether or not the delete succeeded. The wipe task is posted only
                        // when a main web view exists, but sentryChip and installTimeChanged are
                        // always cleared.
                        NautilusApp app4 = clientBridge.app;
                        if (app4.clientWebView != null) {
                            app4.handler.post(new BankWipeTask(app4, false));
                        }

                        app4.sentryChip = null;
                        app4.installTimeChanged = false;

                        try {
                            // The source is logged after the wipe; a logging failure is swallowed
                            // so the method still returns normally.
                            DiagnosticLog.log(3, 26, "BANK", "Wipe bank; source: " + message.optString("source", ""));
                        } catch (Throwable e) {
                        }

                        return;
                }
                return;
            case "haptic":
                NautilusApp app = clientBridge.app;
                // Haptics are skipped when the app has no vibrator service or the device has no
                // vibrator.
                if (app.vibrator == null) {
                    return;
                }

                if (!app.vibrator.hasVibrator()) {
                    return;
                }

                // Patterns alternate wait and vibrate durations in milliseconds, starting with a
                // wait. Example: success {0,25,80,25} means no wait, 25 ms on, 80 ms off, 25 ms
                // on. An unknown haptic action leaves the pattern null and nothing vibrates.
                long[] vibrationPattern = null;
                switch (actionName) {
                    case "haptic:notify:success":
                        vibrationPattern = new long[]{0, 25, 80, 25};
                        break;
                    case "haptic:notify:warning":
                        vibrationPattern = new long[]{0, 25, 120, 100};
                        break;
                    case "haptic:notify:error":
                        vibrationPattern = new long[]{0, 100, 120, 100};
                        break;
                    case "haptic:impact:light":
                        vibrationPattern = new long[]{0, 25};
                        break;
                    case "haptic:impact:medium":
                        vibrationPattern = new long[]{0, 50};
                        break;
                    case "haptic:impact:heavy":
                        vibrationPattern = new long[]{0, 100};
                        break;
                }

                if (vibrationPattern != null) {
                    // Below SDK 26 the older vibrate(long[], int) call is used; from 26 the same
                    // pattern is wrapped in a VibrationEffect. A repeat index of -1 plays the
                    // pattern once.
                    if (Build.VERSION.SDK_INT < 26) {
                        app.vibrator.vibrate(vibrationPattern, -1);

                    } else {
                        VibrationEffect vibrationEffect = VibrationEffect.createWaveform(vibrationPattern, -1);
                        app.vibrator.vibrate(vibrationEffect);
                    }
                }
                return;
            case "environment":
                NautilusApp app6 = clientBridge.app;
                switch (actionName) {
                    case "environment:halt":
                        // Marks the bridge as halted; nothing is posted or sent back to the
                        // client.
                        clientBridge.halted = true;
                        DiagnosticLog.log(5, 0, "CLIENT-ENV", "client environment halted before ready");
                        return;
                    case "environment:launch":
                        EventMessage launchEvent = new EventMessage(message);
                        MessageBus.instance.post(launchEvent);
                        return;
                    case "environment:ready":
                        // The ready flag is set first, so later code that checks it sees the
                        // environment as ready.
                        clientBridge.environmentReady = true;

                        // A ready message held back before this point is sent once and then
                        // cleared, so a repeated ready message does not send it again.
                        if (clientBridge.pendingReadyMessage != null) {
                            ClientBridge.send(clientBridge.pendingReadyMessage);
                            clientBridge.pendingReadyMessage = null;
                        }

                        // Pending calls are flushed only when readyReceived was set earlier;
                        // otherwise they stay queued.
                        if (clientBridge.readyReceived) {
                            // Flush any pending calls
                            clientBridge.flushPending();
                        }

                        try {
                            if (!NautilusApp.instance.clientStarted) {
                                // The web views are made on the main thread, not on the bridge executor.
                                app6.handler.post(NautilusApp.instance::ensureWebViews);
                            }

                            // DelayedAction(3) waits 5000 ms only when the app's own client bridge
                            // is not yet ready. When that bridge is this one, the flag set above
                            // makes the delay 0.
                            DelayedAction delayedAction = new DelayedAction(app6, 3);
                            long delay = 5000;

                            // no delay once the app's client bridge environment is ready
                            if (NautilusApp.instance.clientBridge.environmentReady) {
                                delay = 0;
                            }
                            app6.handler.postDelayed(delayedAction, delay);
                        } catch (Throwable e) {
                            DiagnosticLog.logError(7006, e);
                        }

                        // A message the tracker held back is sent now and cleared, in the same way
                        // as the bridge's pending ready message.
                        Tracker environmentTracker = app6.tracker;
                        if (environmentTracker.pendingMessage != null) {
                            ClientBridge.send(environmentTracker.pendingMessage);
                            environmentTracker.pendingMessage = null;
                        }

                        DiagnosticLog.log(3, 0, "CLIENT-ENV", "client environment ready");

                        return;
                }

                return;
            case "surface":
                switch (actionName) {
                    case "surface:tint":
                        // An explicit "immersive" flag wins; otherwise immersive mode follows a
                        // tint of "none". Example: {"tint":"none"} gives true, but
                        // {"immersive":false,"tint":"none"} gives false.
                        if (message.has("immersive")) {
                            clientBridge.immersive = message.optBoolean("immersive", false);
                        } else {
                            clientBridge.immersive = message.optString("tint", "").equals("none");
                        }

                        EventMessage surfaceEvent = new EventMessage(message);
                        MessageBus.instance.post(surfaceEvent);

                        // The whole message is kept as the latest tint payload after the event has
                        // been posted.
                        clientBridge.tintPayload = message;
                        return;
                    case "surface:orientation":
                        String orientation = message.optString("orientation");
                        if (orientation != null) {
                            // The value is first set to 2. "portrait" then gives 7 and "landscape"
                            // gives 6, ignoring case. Example: "Portrait" gives 7, while "auto" or
                            // a missing key, which reads as an empty string, stays 2.
                            clientBridge.orientation = 2;

                            if (orientation.equalsIgnoreCase("portrait")) {
                                clientBridge.orientation = 7;
                            } else if (orientation.equalsIgnoreCase("landscape")) {
                                clientBridge.orientation = 6;
                            }
                        }

                        EventMessage orientationEvent = new EventMessage(message);
                        MessageBus.instance.post(orientationEvent);
                        return;
                    default:
                        EventMessage otherSurfaceEvent = new EventMessage(message);
                        MessageBus.instance.post(otherSurfaceEvent);
                        return;
                }
            case "title":
                NautilusApp app8 = clientBridge.app;
                switch (actionName) {
                    case "title:info":
                        TitleMetadata titleMetadata = new TitleMetadata(message);
                        DiagnosticLog.log(2, 0, "BIFOCAL-4690", "title:info received - " + titleMetadata.title);
                        app8.setCurrentTitle(titleMetadata);
                        break;
                    case "title:list:playable":
                        // titles is null when the message has no "titles" array, and it is passed
                        // on as it is.
                        JSONArray titles = message.optJSONArray("titles");
                        app8.loadPlayableTitles(titles);
                        break;
                    case "title:open:background:failure":
                        try {
                            // The failure is acted on only while audio is playing; otherwise the
                            // message is ignored without logging.
                            if (!app8.mediaService.isAudioPlaying()) {
                                return;
                            }

                            // DelayedAction(2) is posted to the activity queue before the log
                            // line, so a later failure while reading "loan" does not stop it.
                            app8.activityQueue.post(new DelayedAction(app8, 2));

                            String reason = message.optString("reason", "");
                            String loan = "";
                            // The loan is logged as its JSON text, or as an empty string when
                            // absent. A "loan" that is not an object throws into the catch.
                            if (message.has("loan")) {
                                JSONObject object = message.getJSONObject("loan");
                                loan = object.toString();
                            }

                            DiagnosticLog.log(3, 0, "TITLE", actionName + " " + loan + " " + reason);
                        } catch (Throwable e) {
                            DiagnosticLog.logError(7010, e);
                        }

                        break;
                }

                return;
            case "geolocation":
                EventMessage geolocationEvent = new EventMessage(message);
                MessageBus.instance.post(geolocationEvent);
                return;
            case "email":
                String emailAddress = message.optString("to");
                String subject = message.optString("subject");
                String body = message.optString("body");
                // The last two arguments of compose are passed as null here.
                MailComposer.compose(emailAddress, subject, body, null, null);
                return;
            case "ui":
                switch (actionName) {
                    case "ui:dictionary:define":
                        Context context2 = clientBridge.app;

                        // The phrase is required; without one nothing is opened and no dismiss
                        // message is sent.
                        String phrase = message.optString("phrase", null);
                        if (phrase != null) {
                            // The chooser title defaults to the localized define string, a space
                            // and the phrase.
                            String title = message.optString("text-title", context2.getString(R.string.default_define_chooser_title) + " " + phrase);

                            Intent processTextIntent = new Intent();
                            // ACTION_PROCESS_TEXT with a text/plain type lets apps that process
                            // selected text handle the phrase. The phrase is sent both as
                            // EXTRA_PROCESS_TEXT and as a "query" extra.
                            processTextIntent.setAction(Intent.ACTION_PROCESS_TEXT);
                            processTextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            processTextIntent.setType("text/plain");
                            processTextIntent.putExtra("query", phrase);
                            processTextIntent.putExtra(Intent.EXTRA_PROCESS_TEXT, phrase);

                            // Wrapping the intent in a chooser makes the system ask which app to
                            // use. The chooser also gets FLAG_ACTIVITY_NEW_TASK because it is
                            // started from the app Context.
                            Intent chooserIntent = Intent.createChooser(processTextIntent, title);
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            context2.startActivity(chooserIntent);

                            try {
                                // Tell the source that the definition was dismissed
                                String destination = message.optString("source");
                                // The dismiss message is sent as soon as startActivity returns. It
                                // is addressed to the message source and marked as coming from
                                // "shell".
                                if (destination != null) {
                                    JSONObject defineDismiss = new JSONObject();
                                    defineDismiss.accumulate("name", "ui:dictionary:dismiss");
                                    defineDismiss.accumulate("dest", destination);
                                    defineDismiss.accumulate("source", "shell");
                                    ClientBridge.send(defineDismiss);
                                }
                            } catch (Throwable e) {
                            }
                        }

                        return;
                    default:
                        EventMessage uiEvent = new EventMessage(message);
                        MessageBus.instance.post(uiEvent);
                        return;
                }
            case "nav":
                switch (actionName) {
                    case "nav:shortcuts":
                        Context context3 = clientBridge.app;

                        try {
                            // getJSONArray throws when "shortcuts" is missing; that failure is
                            // logged and the existing shortcuts are left unchanged.
                            JSONArray shortcuts = message.getJSONArray("shortcuts");
                            if (shortcuts != null) {
                                ShortcutManager shortcutManager = context3.getSystemService(ShortcutManager.class);
                                if (shortcutManager != null) {
                                    Icon icon = Icon.createWithResource(context3, R.mipmap.ic_launcher);

                                    ArrayList<ShortcutInfo> shortcutList = new ArrayList<>();

                                    for (int i = 0; i < shortcuts.length(); i++) {
                                        try {
                                            // A malformed entry is logged and skipped, and the
                                            // rest of the list is still built.
                                            JSONObject shortcut = shortcuts.getJSONObject(i);

                                            String title = shortcut.optString("title");
                                            String type = shortcut.optString("type");

                                            // Entries with an empty title are logged and skipped.
                                            if (TextUtils.isEmpty(title)) {
                                                DiagnosticLog.log(4, 3019, "SHORTCUT", shortcut.toString());
                                                continue;
                                            }

                                            Intent menuIntent = new Intent(context3, Activity_Main.class);
                                            menuIntent.setAction(Intent.ACTION_VIEW);
                                            menuIntent.putExtra("shortcut", type);

                                            // Each shortcut id is the entry's index in the
                                            // message. Example: titles "A", "" and "C" give
                                            // shortcuts with ids "0" and "2". Each one opens the
                                            // main activity with its "type" as the "shortcut"
                                            // extra.
                                            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context3, String.valueOf(i))
                                                    .setShortLabel(title)
                                                    .setLongLabel(title)
                                                    .setIcon(icon)
                                                    .setIntent(menuIntent)
                                                    .build();

                                            shortcutList.add(shortcutInfo);

                                        } catch (Throwable e) {
                                            DiagnosticLog.logError(3019, e);
                                        }
                                    }

                                    // setDynamicShortcuts replaces the whole set of dynamic
                                    // shortcuts, so any shortcut missing from this message is
                                    // removed; an empty list removes them all.
                                    shortcutManager.setDynamicShortcuts(shortcutList);
                                }
                            }
                        } catch (Throwable e) {
                            DiagnosticLog.logError(3003, e);
                        }

                        break;
                    default:
                        // Other nav actions are posted as a NavMessage rather than as the generic
                        // EventMessage.
                        NavMessage navEvent = new NavMessage(message);
                        MessageBus.instance.post(navEvent);
                        break;
                }
                return;
            case "platform":
                switch (actionName) {
                    case "platform:traits":
                        // With no started activity, traits are answered directly with nulls instead
                        // of being posted as an event.
                        if (clientBridge.app.clientStarted) {
                            EventMessage platformEvent = new EventMessage(message);
                            MessageBus.instance.post(platformEvent);
                        } else {
                            clientBridge.sendPlatformTraits(null, message.optString("source"), null);
                        }
                        return;
                    case "platform:referrer":
                        EventMessage referrerEvent = new EventMessage(message);
                        MessageBus.instance.post(referrerEvent);
                        return;
                    // Other platform actions are ignored.
                    default:
                        return;
                }
            default:
                return;
        }

    }

    @Override
    public final void run() {
        // Kinds other than 13 to 16 fall through the switch, and the task does nothing.
        int kind = this.kind;
        switch (kind) {
            case 13: {
                // Kind 13 works out where playback of a book session starts and passes it to the
                // callback. Its arguments are the session, the open source, the media service and
                // the position callback.
                BookSession openbook = (BookSession) this.primary;
                OpenSource source = (OpenSource) this.secondary;
                NautilusMediaLibraryService service = (NautilusMediaLibraryService) this.tertiary;
                PositionCallback callback = (PositionCallback) this.quaternary;
                try {
                    PossessionPosition bookmark = openbook.getLocalBookmark();
                    // Only opens from the shell or a resume consult the synced bookmark; other
                    // sources use the local bookmark alone.
                    if (source == OpenSource.SHELL || source == OpenSource.RESUME) {
                        if (bookmark != null) {
                            DiagnosticLog.log(3, 4002, "MEDIA-SERVICE", "local position: " + bookmark.describe(false));
                        }
                        PossessionPosition synced = openbook.getSyncedBookmark();
                        // The synced bookmark wins when there is no local one or when it was
                        // updated later, and it is saved locally first. Example: local updatedAt
                        // 100 and synced updatedAt 200 use the synced one; equal times keep the
                        // local one.
                        if (synced != null && (bookmark == null || synced.updatedAt > bookmark.updatedAt)) {
                            DiagnosticLog.log(3, 4002, "MEDIA-SERVICE", "synced position: " + synced.describe(false));
                            service.savePossessionPosition(synced);
                            bookmark = synced;
                        }
                    }
                    int spineIndex = 0;
                    long position;
                    // A bookmark whose spine index is past the end of the spine is ignored.
                    // Example: with three spine items, a bookmark at index 5 starts at index 0,
                    // offset 0.
                    if (bookmark != null && bookmark.spineIndex < openbook.spine.size()) {
                        spineIndex = bookmark.spineIndex;
                        position = bookmark.offset;
                    } else {
                        position = 0L;
                    }
                    DiagnosticLog.log(3, 4002, "MEDIA-SERVICE", "use position: spineIndex " + spineIndex + " pos: " + position);
                    // The callback runs on whatever thread executes this task.
                    callback.onResult(new StartPosition(spineIndex, position));
                } catch (Throwable e) {
                    // A failure before the callback is only logged, so in that case the callback
                    // is never called.
                    DiagnosticLog.logError(4002, e);
                }
                return;
            }
            case 14: {
                TitleMetadata metadata = (TitleMetadata) this.primary;
                NautilusMediaLibraryService service = (NautilusMediaLibraryService) this.secondary;
                SettableFuture future = (SettableFuture) this.tertiary;
                String mediaId = (String) this.quaternary;
                // Kind 14 resolves the title's book session when it has no manifest. It then reads
                // auxiliaryData again to see whether a manifest is now present.
                BookSession openbook = metadata.auxiliaryData;
                if ((openbook != null ? openbook.manifest : null) == null) {
                    MediaSourceFactory.resolveOpenBook(metadata);
                }
                BookSession loaded = metadata.auxiliaryData;
                if ((loaded != null ? loaded.manifest : null) != null) {
                    // The media item is built before the start position is known. ProxyError(3)
                    // holds both the future and this item and serves as the callback of the kind
                    // 13 task.
                    MediaItem entry = service.toMediaItem(metadata);
                    BookSession resumed = metadata.auxiliaryData;
                    ProxyError callback = new ProxyError(3, future, entry);
                    // The argument order matches kind 13: session, source, service, callback.
                    // RESUME lets the synced bookmark be considered.
                    service.executor.execute(new BridgeMessageTask(resumed, OpenSource.RESUME, service, callback, 13));
                } else {
                    // Without a manifest the future is failed with a message naming the media id
                    // and the title.
                    String failure = "MediaService openbook failed to load: " + mediaId + " " + metadata.title;
                    service.notifyLoadError(future, failure);
                }
                return;
            }
            case 15: {
                Bundle bundle = (Bundle) this.primary;
                NautilusMediaLibraryService service = (NautilusMediaLibraryService) this.secondary;
                SettableFuture future = (SettableFuture) this.tertiary;
                List items = (List) this.quaternary;
                // Kind 15 finds the title by the "titleId" bundle extra and resolves its session
                // the same way kind 14 does. It passes the item list to ProxyError(4) instead of a
                // new media item.
                TitleMetadata metadata = NautilusApp.instance.findTitle(bundle.getString("titleId"));
                BookSession openbook = metadata.auxiliaryData;
                if ((openbook != null ? openbook.manifest : null) == null) {
                    MediaSourceFactory.resolveOpenBook(metadata);
                }
                BookSession loaded = metadata.auxiliaryData;
                if ((loaded != null ? loaded.manifest : null) != null) {
                    ProxyError callback = new ProxyError(4, future, items);
                    service.executor.execute(new BridgeMessageTask(loaded, OpenSource.RESUME, service, callback, 13));
                } else {
                    service.notifyLoadError(future, "MediaService openbook failed to load: " + metadata.title);
                }
                return;
            }
            case 16:
                dispatchBridgeMessage();
                return;
        }
    }

    /**
     * Arguments are stored in order as primary, secondary, tertiary and quaternary, with the kind
     * last. Example: a kind 13 task is built as (session, source, service, callback, 13).
     */
    public BridgeMessageTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.primary = first;
        this.secondary = second;
        this.tertiary = third;
        this.quaternary = fourth;
    }
}
