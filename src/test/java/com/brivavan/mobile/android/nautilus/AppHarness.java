package com.brivavan.mobile.android.nautilus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import unnamed.ClientBridge;

/**
 * The host's part, for the tests and the start: launches Activity_Main as Android would, hands
 * messages to a web view's JavaScript interface as its page would, runs the main looper and the
 * bridge's thread until both are idle, and reads back what the app delivered to each web view.
 */
public final class AppHarness {
    private AppHarness() {}

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.brivavan.mobile.android.libby", Activity_Main.class.getName());
    }

    public static Activity_Main launch(Intent intent) {
        Activity_Main activity = Robolectric.buildActivity(Activity_Main.class, intent).setup().get();
        settle();
        return activity;
    }

    public static NautilusApp app() {
        return NautilusApp.instance;
    }

    /** The web view a message's "source" names: "bifocal", otherwise the client view. */
    public static WebView view(String name) {
        return "bifocal".equals(name) ? app().bifocalWebView : app().clientWebView;
    }

    /** Hands one message to the JavaScript interface of the web view its "source" names. */
    public static void fromPage(JSONObject message) {
        WebView view = view(message.optString("source", "client"));
        ShadowWebView shadow = Shadow.extract(view);
        ((ClientBridge) shadow.getJavascriptInterface(ClientBridge.JS_INTERFACE)).postMessage(message.toString());
        settle();
    }

    public static void fromPage(String json) {
        try {
            fromPage(new JSONObject(json));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(json, e);
        }
    }

    /** Runs the main looper and the bridge's thread until neither has work left. */
    public static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (app() == null || app().clientBridge == null) continue;
            try {
                ((ExecutorService) app().clientBridge.executor).submit(() -> { }).get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every script the app evaluated in a web view, in order. */
    public static List<String> scripts(WebView view) {
        if (view == null) return new ArrayList<>();
        RecordingWebView shadow = Shadow.extract(view);
        return shadow.scripts;
    }

    /** The messages the app delivered to a web view through the page function. */
    public static List<JSONObject> delivered(WebView view) {
        List<JSONObject> messages = new ArrayList<>();
        String prefix = ClientBridge.PAGE_FUNCTION + "(";
        for (String script : scripts(view)) {
            if (!script.startsWith(prefix)) continue;
            try {
                messages.add(new JSONObject(script.substring(prefix.length(), script.lastIndexOf(')'))));
            } catch (org.json.JSONException e) {
                throw new AssertionError(script, e);
            }
        }
        return messages;
    }

    /** The last message of that name delivered to a web view, or null. */
    public static JSONObject last(WebView view, String name) {
        JSONObject found = null;
        for (JSONObject message : delivered(view)) {
            if (name.equals(message.optString("name"))) found = message;
        }
        return found;
    }
}
