package unnamed;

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
     * Selects which branch of run() executes. The meaning and runtime type of primary, secondary,
     * tertiary and quaternary depend entirely on this value, and every branch casts them
     * unchecked, so a constructor call must put each object in the slot its kind reads.
     */
    public final int kind;
    public final Object primary;
    public final Object secondary;
    public final Object quaternary;
    public final Object tertiary;

    /**
     * Builds a kind 6 task. Case 6 of run() reads the block id from secondary, the arguments from
     * tertiary and the listener from quaternary.
     */
    public BridgeMessageTask(RequestDispatcher dispatcher, UiHolder callId, String blockId, Bundle rpcArgs, ResponseFuture listener) {
        this.kind = 6;
        this.primary = dispatcher;
        this.secondary = blockId;
        this.tertiary = rpcArgs;
        this.quaternary = listener;
    }

    // Routes a message from the web client by its top-level topic
    private void dispatchBridgeMessage() {
        ClientBridge clientBridge = (ClientBridge) this.primary;
        String actionName = (String) this.secondary;
        JSONObject message = (JSONObject) this.tertiary;
        String topLevel = (String) this.quaternary;

        // Only the four exact names below change viewState. Any other name ending in ":reveal" or
        // ":conceal" passes through with viewState unchanged. Either conceal sets 3 whichever view
        // was revealed.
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

        // Runs before the topic switch. Any ":view:failure" action, for example
        // "bifocal:view:failure", is posted as an event and never reaches its topic's handler.
        if (actionName.endsWith(":view:failure")) {
            EventMessage failureEvent = new EventMessage(message);
            MessageBus.instance.post(failureEvent);
            return;
        }

        switch (topLevel) {
            case "client":
                EventMessage clientEvent = new EventMessage(message);
                MessageBus.instance.post(clientEvent);
                return;
            case "speechproxy":
                NautilusApp app1 = clientBridge.app;
                // Created on first use and kept on the app, so later speech messages share one
                // controller.
                SpeechController speechController = app1.webConfig;
                if (speechController == null) {
                    speechController = new SpeechController();
                    app1.webConfig = speechController;
                }

                switch (actionName) {
                    case "speechproxy:speak":
                        try {
                            String text = message.optString("text", "");

                            // Each value defaults to 1.0 when the key is missing or is not a
                            // number.
                            float pitch = (float) message.optDouble("pitch", 1d);
                            float rate = (float) message.optDouble("rate", 1d);
                            float volume = (float) message.optDouble("volume", 1d);

                            String voice = "";
                            JSONObject voiceSettings = message.optJSONObject("voice");
                            if (voiceSettings != null) {
                                // optString returns "" for a missing name, so voice stays ""
                                // unless a name is given.
                                String voiceName = voiceSettings.optString("name");
                                if (voiceName != null) {
                                    voice = voiceName;
                                }
                            }

                            speechController.speak(text, pitch, rate, volume, voice);
                        } catch (Throwable e) {
                            // Any failure while speaking is logged and the controller is reset.
                            Logger2.logError(11003, e);
                            speechController.reset();
                        }
                        break;
                    case "speechproxy:parameters":
                        String source = message.optString("source", "bifocal");
                        SpeechController parametersController = app1.webConfig;
                        parametersController.source = source;
                        // Every parameters message builds a new engine with the controller's init
                        // listener and replaces the stored reference.
                        parametersController.textToSpeech = new TextToSpeech(NautilusApp.instance, (TtsInitListener) parametersController.initListener);
                        break;
                    case "speechproxy:cancel":
                        // "cancel" needs a TextToSpeech created by an earlier
                        // "speechproxy:parameters" message. Without one, the uninitialized error
                        // is raised and the throw null guarantees stop() is never reached.
                        TextToSpeech tts = (TextToSpeech) speechController.textToSpeech;
                        if (tts == null) {
                            Utils.throwUninitialized("textToSpeech");
                            throw null;
                        }

                        tts.stop();
                        break;
                }

                break;
            case "network":
                switch (actionName) {
                    case "network:info":
                        NautilusApp app = clientBridge.app;
                        app.updateNetworkState(true);
                        break;
                }
                break;
            case "dervish":
                ActivityQueue queue = clientBridge.app.taskRunner;

                NautilusApp app2 = NautilusApp.instance;
                switch (actionName) {
                    case "dervish:activity:dispatch":
                        ActivityRecord dispatchedRecord = new ActivityRecord(message);
                        // The incoming record is normalized before being merged into the stored
                        // record with the same id. The merged record is written back under that id
                        // and dispatched. Any failure is logged and ends handling of this message.
                        dispatchedRecord.normalize();

                        try {
                            ActivityRecord existingRecord = queue.findOrCreate(dispatchedRecord.getId());
                            existingRecord.merge(dispatchedRecord);

                            queue.activities.put(existingRecord.getId(), existingRecord);
                            queue.dispatch(existingRecord, Boolean.TRUE);
                        } catch (Throwable e) {
                            Logger2.logError(2017, e);
                            return;
                        }
                        break;
                    case "dervish:activity:pending":
                        ArrayList<String> pendingActivities = new ArrayList<>();
                        try {
                            // A missing or non-array "activities" throws here. The list then stays
                            // empty, and an empty list is still reported below.
                            JSONArray activityArray = message.getJSONArray("activities");
                            for (int i10 = 0; i10 < activityArray.length(); i10++) {
                                String item = activityArray.optString(i10);
                                pendingActivities.add(item);
                            }
                        } catch (Throwable e) {
                            // no pending activities, continue
                        }

                        // Source is "" when absent.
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
                EnvironmentTracker tracker = clientBridge.app.tracker;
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
                        // With nothing logged, no email is composed and a DelayedTask is posted to
                        // the main thread instead.
                        if (Logger2.getLogSize() <= 0) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new DelayedTask(1));
                            return;
                        }

                        Logger2.emailLog(message.optString("toAddress"), message.optString("subject"), message.optString("body"));
                        return;
                    case "diagnostics:platform-settings":
                        // Defaults to "app". Unrecognised values fall through to the app details
                        // page below.
                        String settings = message.optString("settings", "app");
                        if (settings == null) {
                            return;
                        }

                        Intent intent = new Intent();
                        // NEW_TASK lets the activity start from the application context rather
                        // than from an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        switch (settings) {
                            case "app-notifications":
                                // API 26 and above has a per-app notification page keyed by
                                // package name. Older versions fall back to the app details page
                                // addressed by a "package:" URI.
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
                                // API 29 and above opens the internet connectivity panel. API 28
                                // and below opens the wireless settings screen.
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

                        // A logging failure must not prevent the settings screen from opening.
                        try {
                            Logger2.log(3, 0, "SETTINGS", "go to " + settings + " settings");
                        } catch (Throwable e) {
                        }

                        context.startActivity(intent);
                        return;
                    case "diagnostics:show":
                        Intent diagnosticsIntent = new Intent(context, Activity_Diagnostics.class);
                        diagnosticsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(diagnosticsIntent);
                        return;
                    case "diagnostics:client:error":
                        try {
                            if (!message.has("error")) {
                                return;
                            }

                            // A missing key returns above. A value that is not an object throws,
                            // and the catch returns silently, so nothing is reported either way.
                            JSONObject error = message.getJSONObject("error");
                            if (error == null) {
                                return;
                            }

                            Analytics analytics = Analytics.getInstance();
                            // Stays "" when there is no main web view. Both user agent keys are
                            // set before the report is sent, so the report carries them.
                            String userAgent = "";
                            UserAgentProvider mainWebView = NautilusApp.instance.mainWebView;
                            if (mainWebView != null) {
                                userAgent = mainWebView.getUserAgent();
                            }

                            analytics.setKey("UA", userAgent);
                            Analytics.getInstance().setKey("Connection UA", NautilusApp.instance.getUserAgent());
                            Analytics.getInstance().report(new DiagnosticEvent(3, error.toString()));
                        } catch (Throwable e) {
                            return;
                        }
                }

                return;
            case "bifocal":
                NautilusApp app3 = clientBridge.app;
                switch (actionName) {
                    case "bifocal:view:open":
                        // Set before the background web view check, so the format flag updates
                        // even when the open itself is skipped.
                        clientBridge.bookFormat = message.optString("format").equals("book");

                        try {
                            if (app3.backgroundWebView == null) {
                                return;
                            }

                            String url = message.optString("url");
                            String openbookURL = message.optString("openbookURL");
                            boolean forceReload = message.optBoolean("reload", false);

                            Logger2.log(2, 0, "BIFOCAL-4690", "bifocal:view:open - url: " + url + " | openbookUrl: " + openbookURL);

                            // check for a repeat of the same request and skip it
                            if (!url.isEmpty() && !openbookURL.isEmpty()) {
                                // An existing openbook is rebuilt if any one of these holds:
                                // reload is forced, nothing is open, the url differs, the current
                                // one is stale or has an error, or its openbook url carries a
                                // query string. Example: same url, fresh, no error and no "?"
                                // means nothing is rebuilt, but line 364 still posts the open
                                // task.
                                if (forceReload || app3.currentOpenbook == null || app3.currentOpenbook.url == null || !app3.currentOpenbook.url.equals(url) || app3.currentOpenbook.isStale() || app3.currentOpenbook.error != null || app3.currentOpenbook.openbookUrl.contains("?")) {
                                    // Ensure previous state is cleared
                                    app3.clearOpenbook();

                                    // Ensure any online playback has stopped
                                    NautilusMediaPlayer mediaPlayer = app3.mediaLibraryService.audioPlayer;
                                    // The audio player must exist before a book is opened. If it
                                    // doesn't, the throw lands in the catch below and is reported
                                    // as a bifocal open error.
                                    if (mediaPlayer == null) {
                                        Utils.throwUninitialized("audioPlayer");
                                        throw null;
                                    }

                                    if (mediaPlayer.hasActiveState()) {
                                        app3.mediaLibraryService.stopPlayback();
                                    }

                                    PlaylistState newOpenbook = new PlaylistState(url, openbookURL);

                                    // A new openbook that reports an error is reported and never
                                    // made current. Playback has already been stopped and the
                                    // previous openbook cleared by this point.
                                    ErrorInfo error2 = newOpenbook.error;
                                    if (error2 != null) {
                                        NautilusApp.reportOpenError("bifocal", error2, openbookURL);
                                    } else {
                                        app3.setCurrentOpenbook(newOpenbook);

                                        LogWriter cookieHandler = app3.cookieHandler;
                                        try {
                                            // A flush failure is ignored, so the openbook stays
                                            // current and can still be prepared.
                                            cookieHandler.writer.flush();
                                        } catch (Throwable e) {
                                        }

                                        // Only a playable openbook is handed to the media service.
                                        if (app3.currentOpenbook.isPlayable()) {
                                            app3.mediaLibraryService.prepareBook(app3.currentOpenbook, OpenSource.BIFOCAL);
                                        }
                                    }
                                }
                            }

                            // Runs whether or not a new openbook was built above, including when
                            // url or openbookURL was empty. The open task is posted for whatever
                            // is current, provided it has no error.
                            if (app3.currentOpenbook != null && app3.currentOpenbook.error == null) {
                                app3.mainHandler.post(new OpenBookTask(2, app3, url));
                            }
                        } catch (Throwable e) {
                            // Any failure in the open path is reported under "bifocal" with an
                            // empty openbook url, whatever url was requested.
                            ErrorInfo errorInfo = new ErrorInfo(0, "Error handling bifocal open message", e);
                            NautilusApp.reportOpenError("bifocal", errorInfo, "");
                        }

                        break;
                    default:
                        EventMessage bifocalEvent = new EventMessage(message);
                        MessageBus.instance.post(bifocalEvent);
                        break;
                }
                return;
            case "bank":
                switch (actionName) {
                    case "bank:write":
                        try {
                            String scope = message.optString("scope");

                            String key1 = null;
                            // An absent key means nothing is written. An absent value stores null
                            // for the key. A missing scope is written as "".
                            if (message.has("key")) {
                                key1 = message.optString("key");
                            }

                            String value1 = null;
                            if (message.has("value")) {
                                value1 = message.optString("value");
                            }

                            if (key1 != null) {
                                // Only these two keys are also passed to onSentryWrite, and this
                                // happens before the entry is saved.
                                if ((key1.equals("sentry.chip") || key1.equals("sentry.identity"))) {
                                    clientBridge.onSentryWrite(scope, key1, value1, message.optString("source", ""));
                                }

                                StorageEntry entry = new StorageEntry();
                                entry.scope = scope;
                                entry.values.put(key1, value1);

                                clientBridge.app.database.save(entry);
                            }

                        } catch (Throwable e) {
                            Logger2.logError(3021, e);
                        }

                        break;
                    case "bank:read":
                        // Stays null when "scopes" is missing or not an array, and null is still
                        // dispatched at line 448. If a failure happens mid-loop, the response
                        // already holds "name" and "dest" but no "scopes".
                        JSONObject response = null;

                        try {
                            String requestSource = message.optString("source");

                            JSONArray scopeArray = message.optJSONArray("scopes");
                            if (scopeArray != null) {
                                response = new JSONObject();
                                response.accumulate("name", "bank:read");
                                response.accumulate("dest", requestSource);

                                JSONObject scopeMap = new JSONObject();

                                for (int i8 = 0; i8 < scopeArray.length(); i8++) {
                                    JSONObject entry1 = new JSONObject();

                                    String scope1 = scopeArray.getString(i8);

                                    // onScopeRead is called for every requested scope, even when
                                    // the query finds nothing.
                                    ArrayList<StorageEntry> entry1List = clientBridge.app.database.query(scope1, null);
                                    clientBridge.onScopeRead(scope1, entry1List, requestSource);

                                    // Only the first stored entry per scope is returned. A scope
                                    // with no entries maps to an empty object.
                                    if (entry1List != null && entry1List.size() > 0) {
                                        StorageEntry entry1Entry = entry1List.get(0);
                                        entry1 = entry1Entry.toJson();
                                    }

                                    // accumulate turns a repeated key into an array. For example,
                                    // scopes ["a","a"] produce "a": [ {...}, {...} ].
                                    scopeMap.accumulate(scope1, entry1);
                                }

                                response.accumulate("scopes", scopeMap);
                            }
                        } catch (Throwable e) {
                            Logger2.logError(3020, e);
                        }

                        ClientBridge.dispatch(response);
                        break;
                    case "bank:wipe:all":
                        BankStore database = clientBridge.app.database;
                        // The wipe holds the database object's lock, so it does not interleave
                        // with other code synchronized on the same object. ensureOpen runs first
                        // so the delete has an open handle.
                        synchronized (database) {
                            try {
                                database.ensureOpen();
                                ((SQLiteDatabase) database.db).delete("b", null, null);
                            } catch (Throwable e) {
                                Logger2.logError(6001, e);
                            }
                        }

                        // Runs whether or not the delete succeeded. The wipe task is posted only
                        // when a main web view exists, but chipId and installTimeChanged are
                        // always cleared.
                        NautilusApp app4 = clientBridge.app;
                        if (app4.mainWebView != null) {
                            app4.mainHandler.post(new BankWipeTask(app4, false));
                        }

                        NautilusApp app5 = clientBridge.app;
                        app5.chipId = null;
                        app5.installTimeChanged = false;

                        try {
                            Logger2.log(3, 26, "BANK", "Wipe bank; source: " + message.optString("source", ""));
                        } catch (Throwable e) {
                        }

                        return;
                }
                return;
            case "haptic":
                NautilusApp context1 = clientBridge.app;
                // Without a vibrator service or vibration hardware, every haptic message is
                // ignored.
                if (context1.vibrator == null) {
                    return;
                }

                if (!context1.vibrator.hasVibrator()) {
                    return;
                }

                long[] vibrationPattern = null;
                switch (actionName) {
                    case "haptic:notify:success":
                        // Each pattern alternates off and on durations in milliseconds, starting
                        // with a 0 ms delay. {0, 25, 80, 25} buzzes 25 ms, pauses 80 ms and buzzes
                        // 25 ms, 130 ms in all.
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

                // Unknown haptic names leave the pattern null and do nothing.
                if (vibrationPattern != null) {
                    if (Build.VERSION.SDK_INT < 26) {
                        // Below API 26 the long[] overload is used. A repeat index of -1 plays the
                        // pattern once.
                        context1.vibrator.vibrate(vibrationPattern, -1);

                    } else {
                        VibrationEffect vibrationEffect = VibrationHelper.createWaveform(vibrationPattern);
                        context1.vibrator.vibrate(vibrationEffect);
                    }
                }
                return;
            case "environment":
                NautilusApp app6 = clientBridge.app;
                switch (actionName) {
                    case "environment:halt":
                        // Only records the halt and logs it. Nothing else is torn down here.
                        clientBridge.halted = true;
                        Logger2.log(5, 0, "CLIENT-ENV", "client environment halted before ready");
                        return;
                    case "environment:launch":
                        EventMessage launchEvent = new EventMessage(message);
                        MessageBus.instance.post(launchEvent);
                        return;
                    case "environment:ready":
                        // Set first, so the delay check below and any code run by the dispatches
                        // see the environment as ready.
                        clientBridge.environmentReady = true;

                        // The held ready message is sent at most once and then cleared.
                        if (clientBridge.pendingReadyMessage != null) {
                            ClientBridge.dispatch(clientBridge.pendingReadyMessage);
                            clientBridge.pendingReadyMessage = null;
                        }

                        // Pending calls are flushed only when readyReceived is already set.
                        if (clientBridge.readyReceived) {
                            // Flush any pending calls
                            clientBridge.flushPending();
                        }

                        try {
                            if (!NautilusApp.instance.hasNetworkState) {
                                NautilusApp.instance.ensureWebViewsVisible();
                            }

                            NautilusApp app7 = app6;
                            DelayedAction delayedAction = new DelayedAction(app7, 3);
                            // 5000 ms unless the app's bridge is ready. When clientBridge is the
                            // app's bridge, the flag was set just above, so the delay is 0.
                            long j = 5000;

                            // no delay once the app's client bridge environment is ready
                            if (NautilusApp.instance.clientBridge.environmentReady) {
                                j = 0;
                            }
                            app7.mainHandler.postDelayed(delayedAction, j);
                        } catch (Throwable e) {
                            Logger2.logError(7006, e);
                        }

                        EnvironmentTracker environmentTracker = app6.tracker;
                        // The tracker's held message is sent at most once and then cleared.
                        if (environmentTracker.pendingMessage != null) {
                            ClientBridge.dispatch(environmentTracker.pendingMessage);
                            environmentTracker.pendingMessage = null;
                        }

                        Logger2.log(3, 0, "CLIENT-ENV", "client environment ready");

                        return;
                }

                return;
            case "surface":
                switch (actionName) {
                    case "surface:tint":
                        // An explicit "immersive" value wins. Otherwise a tint of "none" means
                        // immersive, and a missing tint ("") means not immersive.
                        if (message.has("immersive")) {
                            clientBridge.immersive = message.optBoolean("immersive", false);
                        } else {
                            clientBridge.immersive = message.optString("tint", "").equals("none");
                        }

                        EventMessage surfaceEvent = new EventMessage(message);
                        MessageBus.instance.post(surfaceEvent);

                        // The latest tint message is kept after the event is posted.
                        clientBridge.tintPayload = message;
                        return;
                    case "surface:orientation":
                        String orientation = message.optString("orientation");
                        // A missing orientation gives "", which leaves the value at 2. Matching is
                        // case-insensitive: "Portrait" gives 7 and "LANDSCAPE" gives 6.
                        if (orientation != null) {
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
                        Logger2.log(2, 0, "BIFOCAL-4690", "title:info received - " + titleMetadata.title);
                        app8.setCurrentTitle(titleMetadata);
                        break;
                    case "title:list:playable":
                        JSONArray titles = message.optJSONArray("titles");
                        app8.loadPlayableTitles(titles);
                        break;
                    case "title:open:background:failure":
                        try {
                            // The failure is acted on only while audio is playing. Otherwise the
                            // message is dropped without logging.
                            if (!app8.mediaLibraryService.isAudioPlaying()) {
                                return;
                            }

                            app8.taskRunner.post(new DelayedAction(app8, 2));

                            String reason = message.optString("reason", "");
                            String loan = "";
                            if (message.has("loan")) {
                                JSONObject object = message.getJSONObject("loan");
                                loan = object.toString();
                            }

                            // The loan is logged as its JSON text, or "" when absent. The reason
                            // is "" when absent.
                            Logger2.log(3, 0, "TITLE", actionName + " " + loan + " " + reason);
                        } catch (Throwable e) {
                            Logger2.logError(7010, e);
                        }

                        break;
                }

                return;
            case "geolocation":
                EventMessage geolocationEvent = new EventMessage(message);
                MessageBus.instance.post(geolocationEvent);
                return;
            case "email":
                // Each field is "" when absent.
                String emailAddress = message.optString("to");
                String subject = message.optString("subject");
                String body = message.optString("body");
                MailComposer.compose(emailAddress, subject, body, null, null);
                return;
            case "ui":
                switch (actionName) {
                    case "ui:dictionary:define":
                        Context context2 = clientBridge.app;

                        // A missing phrase returns null and skips the lookup entirely.
                        String phrase = message.optString("phrase", null);
                        if (phrase != null) {
                            // With no "text-title", the title is the default chooser title, a
                            // space, then the phrase.
                            String title = message.optString("text-title", context2.getString(R.string.default_define_chooser_title) + " " + phrase);

                            Intent processTextIntent = new Intent();
                            processTextIntent.setAction(Intent.ACTION_PROCESS_TEXT);
                            processTextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            processTextIntent.setType("text/plain");
                            // The phrase is sent both as "query" and as the standard process-text
                            // extra, so handlers reading either key receive it.
                            processTextIntent.putExtra("query", phrase);
                            processTextIntent.putExtra(Intent.EXTRA_PROCESS_TEXT, phrase);

                            Intent chooserIntent = Intent.createChooser(processTextIntent, title);
                            // The chooser intent needs NEW_TASK as well, because it is started
                            // from the application context.
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            context2.startActivity(chooserIntent);

                            try {
                                // Tell the source that the definition was dismissed
                                String destination = message.optString("source");
                                // The dismiss message is sent as soon as the chooser starts;
                                // nothing here waits for it to close. optString returns "" for a
                                // missing source, so the message is always built.
                                if (destination != null) {
                                    JSONObject defineDismiss = new JSONObject();
                                    defineDismiss.accumulate("name", "ui:dictionary:dismiss");
                                    defineDismiss.accumulate("dest", destination);
                                    defineDismiss.accumulate("source", "shell");
                                    ClientBridge.dispatch(defineDismiss);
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
                            // A missing "shortcuts" array throws and is logged as 3003, leaving
                            // existing shortcuts untouched.
                            JSONArray shortcuts = message.getJSONArray("shortcuts");
                            if (shortcuts != null) {
                                ShortcutManager shortcutManager = context3.getSystemService(ShortcutManager.class);
                                if (shortcutManager != null) {
                                    Icon icone = Icon.createWithResource(context3, R.mipmap.ic_launcher);

                                    ArrayList<ShortcutInfo> shortcutList = new ArrayList<>();

                                    for (int i9 = 0; i9 < shortcuts.length(); i9++) {
                                        try {
                                            JSONObject shortcut = shortcuts.getJSONObject(i9);

                                            String title2 = shortcut.optString("title");
                                            String type = shortcut.optString("type");

                                            // Shortcuts with an empty title are logged and
                                            // skipped.
                                            if (TextUtils.isEmpty(title2)) {
                                                Logger2.log(4, 3019, "SHORTCUT", shortcut.toString());
                                                continue;
                                            }

                                            Intent menuIntent = new Intent(context3, Activity_Main.class);
                                            menuIntent.setAction(Intent.ACTION_VIEW);
                                            menuIntent.putExtra("shortcut", type);

                                            // Each id is the item's index in the array, so skipped
                                            // items leave gaps. Valid items at 0 and 2 get ids "0"
                                            // and "2".
                                            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context3, String.valueOf(i9))
                                                    .setShortLabel(title2)
                                                    .setLongLabel(title2)
                                                    .setIcon(icone)
                                                    .setIntent(menuIntent)
                                                    .build();

                                            shortcutList.add(shortcutInfo);

                                        } catch (Throwable e) {
                                            Logger2.logError(3019, e);
                                        }
                                    }

                                    // Replaces the whole dynamic shortcut set. An array with no
                                    // valid items clears every dynamic shortcut.
                                    shortcutManager.setDynamicShortcuts(shortcutList);
                                }
                            }
                        } catch (Throwable e) {
                            Logger2.logError(3003, e);
                        }

                        break;
                    default:
                        NavMessage navEvent = new NavMessage(message);
                        MessageBus.instance.post(navEvent);
                        break;
                }
                return;
            case "platform":
                switch (actionName) {
                    case "platform:traits":
                        // Without a network state, traits are answered directly with nulls instead
                        // of being posted as an event.
                        if (clientBridge.app.hasNetworkState) {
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
                    default:
                        return;
                }
            default:
                return;
        }

    }

    @Override
    public final void run() {
        int kind = this.kind;
        switch (kind) {
            case 0: {
                EventDispatcher dispatcher = (EventDispatcher) this.primary;
                AtomicBoolean cancelled = (AtomicBoolean) this.secondary;
                EventTask task = (EventTask) this.quaternary;
                AtomicBoolean skipped = (AtomicBoolean) this.tertiary;
                // The cancel check and the dispatch run as one step under dispatcher.lock. A
                // cancelled task is marked skipped instead of dispatched.
                synchronized (dispatcher.lock) {
                    if (cancelled.get()) {
                        skipped.set(true);
                    } else {
                        dispatcher.dispatch(task);
                    }
                }
                return;
            }
            case 1: {
                TransportScheduler scheduler = (TransportScheduler) this.primary;
                EventRecord event = (EventRecord) this.secondary;
                String transportName = event.backendName;
                Callback callback = (Callback) this.tertiary;
                EventPayload eventPayload = (EventPayload) this.quaternary;
                Logger logger = TransportScheduler.LOG;
                try {
                    Backend backend = scheduler.backendRegistry.get(transportName);
                    // An unregistered backend completes the callback with IllegalArgumentException
                    // instead of scheduling. Any later Exception is also passed to the callback.
                    if (backend == null) {
                        String warning = "Transport backend '" + transportName + "' is not registered";
                        logger.warning(warning);
                        callback.onComplete(new IllegalArgumentException(warning));
                    } else {
                        EventPayload adaptedEvent = ((BackendAdapter) backend).decorate(eventPayload);
                        // The decorated payload, not the original, is scheduled inside the guard's
                        // critical section.
                        scheduler.guard.runCriticalSection(new ScheduleTask(scheduler, event, adaptedEvent, 3));
                        callback.onComplete(null);
                    }
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    callback.onComplete(e);
                }
                return;
            }
            case 2: {
                AtomicInteger counter = (AtomicInteger) this.primary;
                ItemList items = (ItemList) this.secondary;
                ArrayList futures = (ArrayList) this.tertiary;
                AbstractResult resultFuture = (ResultFuture) this.quaternary;
                // Each finished image future runs one of these. Only the call that raises the
                // count to items.size() builds the list. With 3 items, the third completion builds
                // it and the first two return. items must have at least as many entries as
                // futures.
                if (counter.incrementAndGet() == items.size()) {
                    ArrayList list = new ArrayList<>();
                    for (int index = 0; index < futures.size(); index++) {
                        ImageResult pending = (ImageResult) futures.get(index);
                        Bitmap bitmap = null;
                        // A null future or a failed or cancelled bitmap leaves the bitmap null,
                        // and the item is still included.
                        if (pending != null) {
                            try {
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
            case 3: {
                SessionStub stub = (SessionStub) this.primary;
                ControllerHandle controller = (ControllerHandle) this.secondary;
                Bundle params = (Bundle) this.tertiary;
                String parentId = (String) this.quaternary;
                ViewData session = stub.session;
                // Without permission the subscription is silently not made.
                if (stub.permissions.isAllowed(controller, 50001)) {
                    session.subscribe(controller, parentId, Converters.convertBundle(session.converter, params));
                }
                return;
            }
            case 4: {
                SessionStub stub = (SessionStub) this.primary;
                ControllerHandle controller = (ControllerHandle) this.secondary;
                ResultHolder holder = (ResultHolder) this.tertiary;
                String mediaId = (String) this.quaternary;
                // Without permission the result is null and no item is fetched.
                if (!stub.permissions.isAllowed(controller, 50004)) {
                    holder.set(null);
                } else {
                    ViewData session = stub.session;
                    UiHolder owner = session.holder;
                    ControllerHandle resolved = session.resolveController(controller);
                    ChainedFuture future = Registrar.getItem(owner, resolved, mediaId);
                    future.addListener(new RunnableAction(session, future, controller, 0), new ErrorAction(session, 0));
                    ResultFuture transformed = FutureHelpers.transform(future, new ResultTransform(stub, 0));
                    // The transformed result is forwarded on whichever thread completes it.
                    transformed.addListener(new ResultListener(transformed, holder, 0), InlineExecutor.INSTANCE);
                }
                return;
            }
            case 5: {
                ViewData session = (ViewData) this.primary;
                ResultFuture future = (ResultFuture) this.secondary;
                ControllerHandle controller = (ControllerHandle) this.tertiary;
                String parentId = (String) this.quaternary;
                LibraryResult result = (LibraryResult) ViewData.getDoneOrNull(future);
                // The subscription is removed when the future failed or the result code is
                // non-zero.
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
                // Only hands the request to the dispatcher's executor. The work itself runs there.
                dispatcher.executor.execute(new RequestTask(dispatcher, listener, blockId, rpcArgs));
                return;
            }
            case 7: {
                RequestDispatcher dispatcher = (RequestDispatcher) this.primary;
                AbstractResult future = (ResponseFutureHolder) this.secondary;
                Response response = (Response) this.tertiary;
                UiHolder holder = (UiHolder) this.quaternary;
                try {
                    // A 0 ms timeout succeeds only if the future has already completed. Otherwise
                    // TimeoutException or a failure drops the session for this holder, and the
                    // response is never delivered.
                    ResponseFuture result = (ResponseFuture) future.get(0L, TimeUnit.MILLISECONDS);
                    // Pending is cleared only while the holder is still active. The response is
                    // delivered either way.
                    if (dispatcher.isActive(holder)) {
                        response.owner.setPending(response.target, false);
                    }
                    result.onResponse(response);
                } catch (CancellationException | ExecutionException | InterruptedException | TimeoutException e) {
                    dispatcher.sessions.remove(holder);
                }
                return;
            }
            case 8: {
                LegacyStub stub = (LegacyStub) this.primary;
                AtomicInteger counter = (AtomicInteger) this.secondary;
                ArrayList items = (ArrayList) this.tertiary;
                ArrayList futures = (ArrayList) this.quaternary;
                // Same counting rule as kind 2: only the last completion builds the queue.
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
                        long queueId = index == -1 ? -1L : index;
                        // Each queue item's id is its position in the list.
                        list.add(new MediaSessionCompat.QueueItem(description, queueId));
                    }
                    ((LegacySession) stub.owner).compat.setQueue(list);
                }
                return;
            }
            case 9: {
                SessionStub stub = (SessionStub) this.primary;
                AtomicReference reference = (AtomicReference) this.secondary;
                ControllerHandle controller = (ControllerHandle) this.tertiary;
                Latch latch = (Latch) this.quaternary;
                // The snapshot is stored before the latch opens, so a thread waiting on the latch
                // reads it.
                reference.set(stub.controllerManager.snapshotFor(controller));
                latch.open();
                return;
            }
            case 10: {
                ConnectionHolder holder = (ConnectionHolder) this.primary;
                ControllerHandle controller = (ControllerHandle) this.secondary;
                ViewData session = (ViewData) this.tertiary;
                Callback2 callback = (Callback2) this.quaternary;
                EventDispatcher dispatcher = holder.dispatcher;
                boolean connected = false;
                try {
                    // The controller leaves the pending set before anything else. Every return or
                    // throw below without a successful send ends in the disconnect in the finally
                    // block.
                    holder.pendingControllers.remove(controller);
                    if (session.isReleased()) {
                        return;
                    }
                    ControllerRecord record = (ControllerRecord) controller.record;
                    IBinder binder = record.callback.asBinder();
                    Registry result = session.connect(controller);
                    PlayerError playerCommands = result.playerCommands;
                    // A repeated connection request is only logged. The controller is still added
                    // again below.
                    if (dispatcher.isConnected(controller)) {
                        Logs.warn("MediaSessionStub", "Controller " + controller + " has sent connection request multiple times");
                    }
                    dispatcher.addController(binder, controller, result.commands, playerCommands);
                    Sequencer sequencer = dispatcher.getSequencer(controller);
                    // A controller with no sequencer after being added is treated as unknown and
                    // disconnected by the finally block.
                    if (sequencer == null) {
                        Logs.warn("MediaSessionStub", "Ignoring connection request from unknown controller info");
                        return;
                    }
                    PlayerSnapshot playerInfo = session.playerInfo;
                    SessionState state = session.state;
                    CommandFilter filter = session.commandFilter;
                    // With a filter, both the state and the player commands are narrowed before
                    // being sent.
                    if (filter != null) {
                        dispatcher.updateCommands(controller, filter, playerCommands);
                        state = ViewData.restrictState(state, filter);
                        playerCommands = ViewData.restrictPlayerCommands(playerCommands);
                    }
                    SessionState visibleState = holder.visibleState(state);
                    MediaSession.Token token = ((TokenHolder) session.owner.legacyStub.holder).compatToken.token;
                    PendingIntent sessionActivity = session.sessionActivity;
                    ItemList layout = result.layout == null ? session.defaultLayout : result.layout;
                    ItemList buttonPreferences = result.buttonPreferences == null ? session.defaultButtonPreferences : result.buttonPreferences;
                    ItemList commandButtons = session.commandButtons;
                    SessionCommandSet commands = result.commands;
                    PlayerError availableCommands = playerInfo.availableCommands();
                    // A new Bundle is built from the settings extras for this connection state.
                    Bundle extras = new Bundle(session.stub.settings.extras);
                    Bundle sessionExtras = session.sessionExtras;
                    ConnectionState connectionState = new ConnectionState(1010001300, 9, holder, sessionActivity, layout, buttonPreferences, commandButtons, commands, playerCommands, availableCommands, extras, sessionExtras, visibleState, token);
                    // Checked again because the session can be released while the connection state
                    // is built. A release here disconnects instead of sending.
                    if (session.isReleased()) {
                        return;
                    }
                    boolean sent = true;
                    try {
                        int sequence = sequencer.nextSequence();
                        Bundle bundle;
                        // An in-process callback gets a binder wrapping the state object. Any
                        // other callback gets a bundle built for the controller's version.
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
            case 11: {
                ViewData session = (ViewData) this.primary;
                AbstractResult settableFuture = (ResultFuture) this.secondary;
                ConsumerAction consumerAction = (ConsumerAction) this.tertiary;
                ImageResult listenableFuture = (ImageResult) this.quaternary;
                // A released session completes the future with null without running the action. An
                // exception from the action completes it exceptionally.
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
            case 12: {
                ViewData session = (ViewData) this.primary;
                ListenerHolder listener = (ListenerHolder) this.secondary;
                ControllerHandle controller = (ControllerHandle) this.tertiary;
                List list = (List) this.quaternary;
                // Nothing is applied once the session is released.
                if (!session.isReleased()) {
                    listener.apply(session.playerInfo, controller, list);
                }
                return;
            }
            case 13: {
                PlaylistState openbook = (PlaylistState) this.primary;
                OpenSource source = (OpenSource) this.secondary;
                NautilusMediaLibraryService service = (NautilusMediaLibraryService) this.tertiary;
                PositionCallback callback = (PositionCallback) this.quaternary;
                try {
                    Bookmark bookmark = openbook.getLocalBookmark();
                    // Only SHELL and RESUME opens consider the synced position. Other sources use
                    // the local bookmark alone.
                    if (source == OpenSource.SHELL || source == OpenSource.RESUME) {
                        if (bookmark != null) {
                            Logger2.log(3, 4002, "MEDIA-SERVICE", "local position: " + bookmark.describe(false));
                        }
                        Bookmark synced = openbook.getSyncedBookmark();
                        // The synced position wins only when strictly newer, and it is then saved
                        // locally. Local 100 vs synced 120 uses synced. Equal times keep local.
                        if (synced != null && (bookmark == null || synced.updatedAt > bookmark.updatedAt)) {
                            Logger2.log(3, 4002, "MEDIA-SERVICE", "synced position: " + synced.describe(false));
                            service.saveBookmark(synced);
                            bookmark = synced;
                        }
                    }
                    int spineIndex = 0;
                    long position;
                    // A bookmark whose spine index is not below the spine size is ignored, and
                    // playback starts at index 0, offset 0.
                    if (bookmark != null && bookmark.spineIndex < openbook.spine.size()) {
                        spineIndex = bookmark.spineIndex;
                        position = bookmark.offset;
                    } else {
                        position = 0L;
                    }
                    Logger2.log(3, 4002, "MEDIA-SERVICE", "use position: spineIndex " + spineIndex + " pos: " + position);
                    callback.onResult(new StartPosition(spineIndex, position));
                } catch (Throwable e) {
                    // On failure the error is logged and the callback is never called.
                    Logger2.logError(4002, e);
                }
                return;
            }
            case 14: {
                TitleMetadata metadata = (TitleMetadata) this.primary;
                NautilusMediaLibraryService service = (NautilusMediaLibraryService) this.secondary;
                ResultFuture future = (ResultFuture) this.tertiary;
                String mediaId = (String) this.quaternary;
                PlaylistState openbook = metadata.openbook;
                // Loads the openbook only when none is loaded or it has no content.
                if ((openbook != null ? openbook.content : null) == null) {
                    NautilusMediaLibraryService.loadOpenbook(metadata);
                }
                PlaylistState loaded = metadata.openbook;
                if ((loaded != null ? loaded.content : null) != null) {
                    MediaEntry entry = service.toMediaEntry(metadata);
                    PlaylistState resumed = metadata.openbook;
                    ProxyError callback = new ProxyError(3, future, entry);
                    // Continues as a kind 13 task on the service executor, treating the open as a
                    // RESUME.
                    service.executor.execute(new BridgeMessageTask(resumed, OpenSource.RESUME, service, callback, 13));
                } else {
                    String failure = "MediaService openbook failed to load: " + mediaId + " " + metadata.title;
                    service.failLoad(future, failure);
                }
                return;
            }
            case 15: {
                BaseBundle bundle = (Bundle) this.primary;
                NautilusMediaLibraryService service = (NautilusMediaLibraryService) this.secondary;
                ResultFuture future = (ResultFuture) this.tertiary;
                List items = (List) this.quaternary;
                // titleId must name a known title, because the result is dereferenced without a
                // null check.
                TitleMetadata metadata = NautilusApp.instance.findTitle(bundle.getString("titleId"));
                PlaylistState openbook = metadata.openbook;
                if ((openbook != null ? openbook.content : null) == null) {
                    NautilusMediaLibraryService.loadOpenbook(metadata);
                }
                PlaylistState loaded = metadata.openbook;
                if ((loaded != null ? loaded.content : null) != null) {
                    ProxyError callback = new ProxyError(4, future, items);
                    service.executor.execute(new BridgeMessageTask(loaded, OpenSource.RESUME, service, callback, 13));
                } else {
                    service.failLoad(future, "MediaService openbook failed to load: " + metadata.title);
                }
                return;
            }
            case 16:
                dispatchBridgeMessage();
                return;
            case 17: {
                String sectionName = (String) this.primary;
                Runner task = (Runner) this.secondary;
                Notifier notifier = (Notifier) this.tertiary;
                Completer completer = (Completer) this.quaternary;
                // Read once, so the end section in finally matches the begin section.
                boolean tracing = Utils.isTraceEnabled();
                try {
                    if (tracing) {
                        Trace.beginSection(Utils.traceName(sectionName));
                    }
                    try {
                        task.execute();
                        // The notifier gets the outcome before the completer. A failure sets a
                        // Failure state and completes exceptionally rather than propagating.
                        OperationState success = OperationStates.SUCCESS;
                        notifier.setState(success);
                        completer.set(success);
                    } catch (Throwable e) {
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
            case 18: {
                List schedulers = (List) this.primary;
                Registry2 work = (Registry2) this.secondary;
                Tracker configuration = (Tracker) this.tertiary;
                WorkDatabase workDatabase = (WorkDatabase) this.quaternary;
                // The work is cancelled in every scheduler before all of them reschedule it.
                for (WorkScheduler scheduler : (List<WorkScheduler>) schedulers) {
                    scheduler.cancel(work.id);
                }
                WorkSchedulers.schedule(configuration, workDatabase, schedulers);
                return;
            }
            default: {
                Session session = (Session) this.primary;
                String sessionId = (String) this.secondary;
                Map map = (Map) this.tertiary;
                List list = (List) this.quaternary;
                MetadataWriter writer = (MetadataWriter) session.store;
                AtomicMarkableReference userIdRef = (AtomicMarkableReference) session.userIdRef;
                // The user id is written only when one is set. Keys are written only when the map
                // is non-empty.
                if ((String) userIdRef.getReference() != null) {
                    writer.writeUserId(sessionId, (String) userIdRef.getReference());
                }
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
     * Builds a kind 0 task. The task goes into quaternary and the skipped flag into tertiary,
     * reversed from the argument order. Case 0 of run() reads them the same way.
     */
    public BridgeMessageTask(EventDispatcher dispatcher, AtomicBoolean cancelled, EventTask task, AtomicBoolean skipped) {
        this.kind = 0;
        this.primary = dispatcher;
        this.secondary = cancelled;
        this.quaternary = task;
        this.tertiary = skipped;
    }

    /**
     * Same slot order as the constructor below, with the first object typed as Serializable.
     */
    public BridgeMessageTask(Object outer, Serializable first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.primary = first;
        this.secondary = second;
        this.tertiary = third;
        this.quaternary = fourth;
    }

    /**
     * General constructor. The four objects land in primary to quaternary in order, and kind picks
     * the branch. Case 14 uses it to schedule a kind 13 task with (openbook, source, service,
     * callback).
     */
    public BridgeMessageTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.primary = first;
        this.secondary = second;
        this.tertiary = third;
        this.quaternary = fourth;
    }
}
