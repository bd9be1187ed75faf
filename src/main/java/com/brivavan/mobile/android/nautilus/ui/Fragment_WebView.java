package com.brivavan.mobile.android.nautilus.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.b;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;

import org.json.JSONObject;

import unnamed.DelayedCheck;
import unnamed.Logger2;
import unnamed.BifocalMessage;
import unnamed.ClientMessage;
import unnamed.MessageBus;
import unnamed.SpeechController;
import unnamed.UserAgentProvider;

/**
 * Hosts either the main client webview or the bifocal webview. Both are obtained from NautilusApp
 * rather than created here.
 */
public class Fragment_WebView extends b {

    public boolean restoredFromState = false;
    public UserAgentProvider webView;
    public boolean bifocal = false;
    public View rootView;
    public FrameLayout webViewHolder;
    public ProgressBar progressBar;

    @Override
    public final View A(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        // A restored fragment never reloads the root url.
        restoredFromState = (savedInstanceState != null);

        rootView = layoutInflater.inflate(R.layout.fragment_webview, viewGroup, false);

        // the fragment id tells whether this is the bifocal webview
        setupWebView(B == R.id.fragment_webview_bifocal);

        return rootView;
    }

    @Override
    public final void C() {
        // The webview is obtained from NautilusApp, so it may now sit in another holder. Only
        // release it if this holder still owns it.
        if (webView.getParent() == webViewHolder)
            webView.release();
        J = true;
    }

    @Override
    public final void F() {
        J = true;
    }

    @Override
    public final void G() {
        J = true;
        // Leaving the bifocal view reports the player state and stops the milestone manager, but
        // only while the service exists.
        if (bifocal) {
            final NautilusMediaLibraryService svc = NautilusApp.instance.mediaLibraryService;
            if (svc != null) {
                svc.reportPlayerState();
                final SpeechController m = NautilusApp.instance.mediaLibraryService.milestoneManager;
                if (m != null) {
                    m.stop();
                }
            }
        }
    }

    @Override
    public final void I() {
        J = true;
    }

    @Override
    public final void J() {
        J = true;
    }

    public final void setupWebView(boolean bifocal) {
        this.bifocal = bifocal;

        progressBar = rootView.findViewById(R.id.progressBar);

        webViewHolder = rootView.findViewById(R.id.webViewHolder);
        // This clears only this holder. addView throws IllegalStateException if the webview still
        // has a parent elsewhere.
        webViewHolder.removeAllViews();

        final UserAgentProvider webView = bifocal
            ? NautilusApp.instance.getBackgroundWebView(k(), progressBar, false)
            : NautilusApp.instance.getMainWebView(k(), progressBar, false);

        this.webView = webView;
        this.webViewHolder.addView(webView);

        // load the root url only for the client, and only if nothing is loaded or restored.
        if (!bifocal                                // client
            && webView.getUrl() == null             // webview is unloaded
            && !restoredFromState                   // not restored
        ) {
            webView.loadUrl(p(R.string.root_url));
        }

        startEnvironmentCheck();
    }

    public final void logVisibilityChange(boolean visible) {
        try {
            // The client going to the background gives "client:view:background".
            final String name =
                (bifocal ? "bifocal" : "client")
                + ":view:"
                + (visible ? "foreground" : "background");
            final JSONObject json = new JSONObject();
            json.accumulate("name", name);
            json.accumulate("dest", bifocal ? "bifocal" : "client");
            if (bifocal) {
                MessageBus.instance.publish(
                    new BifocalMessage(json)
                );
            }
            else {
                MessageBus.instance.publish(
                    new ClientMessage(json)
                );
            }

            // Only the client adds a storage path. If that lookup fails, the message is still
            // published and logged.
            String storage = "";
            try {
                if (!bifocal) {
                    storage = ", storage path: ".concat(NautilusApp.instance.client.getStoragePath());
                }
            }
            catch (Throwable t) {
                Logger2.logError(4019, t);
            }
            // The "app visible" value logged here is hasNetworkState.
            Logger2.log(
                Log.DEBUG,
                0,
                "WEBVIEW",
                "visibility change: " + name + ", app visible: " + NautilusApp.instance.hasNetworkState + storage
            );
        } catch (Throwable t) {
            // ignored
        }
    }

    public final void startEnvironmentCheck() {
        try {
            if (!bifocal) {
                Logger2.log(Log.DEBUG, 0, "CLIENT-ENV", "environment check timer started");
                final Handler mainLooper = new Handler(Looper.getMainLooper());
                // Runs 35 seconds later on the main thread and holds this fragment until then.
                // Each setupWebView call schedules another check.
                mainLooper.postDelayed(new DelayedCheck(26, this), 35000L);
            }
        } catch (Throwable t) {
            Logger2.logThrowable("", t);
        }
    }
}
