package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Pair;
import android.view.accessibility.AccessibilityManager;
import android.webkit.JavascriptInterface;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The bridge between the two web views and the app. Every message is a JSON object
 * {name, dest, source, ...}; "name" is "topic:action[:detail]" and "dest" is "client", "bifocal"
 * or "shell" (the app itself).
 */
public final class ClientBridge {
    /**
     * The name under which this bridge is added to both web views: a page sends a message with
     * NautilusShell.postMessage(JSON.stringify(message)).
     */
    public static final String JS_INTERFACE = "NautilusShell";
    /**
     * The page function the app calls with each message for that page: onShellMessage(message).
     */
    public static final String PAGE_FUNCTION = "onShellMessage";

    public final NautilusApp app;
    // One thread, so shell messages are handled in the order they arrive.
    public final Executor executor;
    // The client's bank scope: the product name in lower case. It holds the "sentry.*" keys.
    public final String bankName;
    // 1 auth view revealed, 2 bifocal view revealed, 3 both concealed.
    public int viewState;
    public boolean bookFormat;
    public boolean halted;
    public boolean environmentReady;
    // Set when areas were posted before the client environment was ready (see pendingAreas).
    public boolean readyReceived;
    public JSONObject pendingReadyMessage;
    public boolean immersive;
    public JSONObject tintPayload;
    public int orientation;
    public boolean areasChanged;
    // The last "surface:areas" message of each dest posted before the client environment was
    // ready; readyReceived tells that there are some.
    public final HashMap<String, JSONObject> pendingAreas = new HashMap<>();

    public ClientBridge(NautilusApp app) {
        this.app = app;
        this.executor = Executors.newSingleThreadExecutor();
        this.bankName = app.getString(R.string.product).toLowerCase(Locale.US);
        // Nothing revealed over the client view yet, and the user's orientation.
        this.viewState = 3;
        this.orientation = 2;
    }

    /**
     * Entry point for the pages. Runs on the web view's bridge thread.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        try {
            send(new JSONObject(message));
        } catch (Throwable e) {
            DiagnosticLog.logException("BRIDGE", e);
        }
    }

    /**
     * Routes a message by "dest": the web views get theirs through the MessageBus, and "shell"
     * messages are handled here, off the main thread.
     */
    public static void send(JSONObject json) {
        String dest = json != null ? json.optString("dest") : "";
        switch (dest) {
            case "client":
                MessageBus.instance.post(new ClientMessage(json));
                break;
            case "bifocal":
                MessageBus.instance.post(new BifocalMessage(json));
                break;
            case "shell":
                NautilusApp.instance.clientBridge.receive(json);
                break;
        }
    }

    public void receive(final JSONObject json) {
        final String name = json.optString("name");
        int colon = name.indexOf(':');
        final String topic = colon < 0 ? name : name.substring(0, colon);
        if (topic.equals("roster")) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    handleRoster(name, json);
                }
            });
        } else if (name.equals("title:open:background:failure")) {
            // It asks the player whether audio plays, and the player is used on the main thread only.
            app.handler.post(new BridgeMessageTask(this, name, json, topic, 16));
        } else {
            executor.execute(new BridgeMessageTask(this, name, json, topic, 16));
        }
    }

    /**
     * "roster:*" messages go to the app's roster client (NautilusApp.clientState, MultiHolder
     * kind 5). The roster itself travels under the key "roster".
     */
    public void handleRoster(String name, JSONObject json) {
        MultiHolder client = app.clientState;
        switch (name) {
            case "roster:clean":
                client.flushInvalid();
                client.removeOrphanedEntries();
                client.removeStaleResponses();
                break;
            case "roster:initialize":
                client.initializeRoster(json.optJSONObject("roster"));
                break;
            case "roster:finalize":
                send(client.finalizeRoster(json.optJSONObject("roster")));
                break;
            case "roster:audit":
                client.auditRosters();
                break;
            case "roster:wipe":
                client.wipeRosters(json);
                break;
            case "roster:wipe:all":
                client.wipeAll(json.optString("source"));
                break;
            case "roster:request":
                client.fetchResponse(json);
                break;
        }
    }

    /**
     * Called on "environment:ready" when readyReceived is set: the areas posted while the client
     * environment was not ready are sent again, now that its pages listen.
     */
    public void flushPending() {
        synchronized (pendingAreas) {
            for (JSONObject json : pendingAreas.values()) {
                send(json);
            }
            pendingAreas.clear();
            readyReceived = areasChanged = false;
        }
    }

    /**
     * Keeps NautilusApp's cached sentry chip in step with what the client writes and reads.
     */
    public void onSentryWrite(String scope, String key, String value, String source) {
        if (bankName.equals(scope) && key.equals("sentry.chip")) {
            app.sentryChip = value;
        }
    }

    public void onScopeRead(String scope, ArrayList<StorageEntry> entries, String source) {
        if (bankName.equals(scope) && entries != null && entries.size() > 0
                && entries.get(0).values.containsKey("sentry.chip")) {
            app.sentryChip = entries.get(0).values.get("sentry.chip");
        }
    }

    /**
     * Answers "platform:traits" to source (the client when null): the device settings a page
     * adapts to. The activity, when there is one, adds its multi-window state, and a configuration
     * given by the caller replaces the app's.
     */
    public void sendPlatformTraits(Activity activity, String source, Configuration configuration) {
        try {
            if (configuration == null) {
                configuration = app.getResources().getConfiguration();
            }
            PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            AccessibilityManager accessibilityManager =
                    (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
            JSONObject json = new JSONObject();
            json.accumulate("name", "platform:traits");
            json.accumulate("dest", source != null ? source : "client");
            json.accumulate("source", "shell");
            json.accumulate("sdk", Build.VERSION.SDK_INT);
            json.accumulate("locale", configuration.getLocales().get(0).toLanguageTag());
            json.accumulate("fontScale", (double) configuration.fontScale);
            json.accumulate("darkMode",
                    (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
            json.accumulate("powerSave", powerManager.isPowerSaveMode());
            json.accumulate("reduceMotion", Settings.Global.getFloat(app.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f);
            json.accumulate("screenReader", accessibilityManager.isTouchExplorationEnabled());
            if (activity != null) {
                json.accumulate("multiWindow", activity.isInMultiWindowMode());
            }
            send(json);
        } catch (Throwable e) {
            DiagnosticLog.logException("BRIDGE", e);
        }
    }

    /**
     * A navigation request for the client. Before the client environment is ready it is held
     * and sent on "environment:ready".
     */
    public void sendNavigation(String name, Pair<String, String> extra) {
        try {
            JSONObject json = new JSONObject();
            json.accumulate("name", name);
            json.accumulate("dest", "client");
            if (extra != null) {
                json.accumulate(extra.first, extra.second);
            }
            if (environmentReady) {
                send(json);
            } else {
                pendingReadyMessage = json;
            }
        } catch (Throwable e) {
            DiagnosticLog.logException("BRIDGE", e);
        }
    }

    /**
     * Sends the screen areas, in dp, to dest as "surface:areas" {areas: {key: {left, top, right,
     * bottom}}}. While the client environment is not ready they are kept and sent again on
     * "environment:ready" (flushPending).
     */
    public void postAreas(Activity activity, String dest, HashMap<String, Rect> areas) {
        try {
            JSONObject json = new JSONObject();
            json.accumulate("name", "surface:areas");
            json.accumulate("dest", dest);
            JSONObject areasJson = new JSONObject();
            for (Map.Entry<String, Rect> entry : areas.entrySet()) {
                Rect rect = entry.getValue();
                JSONObject rectJson = new JSONObject();
                rectJson.put("left", rect.left);
                rectJson.put("top", rect.top);
                rectJson.put("right", rect.right);
                rectJson.put("bottom", rect.bottom);
                areasJson.put(entry.getKey(), rectJson);
            }
            json.accumulate("areas", areasJson);
            send(json);
            synchronized (pendingAreas) {
                if (!environmentReady) {
                    pendingAreas.put(dest, json);
                    readyReceived = true;
                }
            }
        } catch (Throwable e) {
            DiagnosticLog.logException("BRIDGE", e);
        }
        areasChanged = !environmentReady;
    }

    /**
     * The roster refresh before a media-library start (MediaSourceFactory): the roster client audits
     * its rosters and reports them to the client, on the bridge thread.
     */
    public void refresh() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                app.clientState.auditRosters();
            }
        });
    }
}
