package com.brivavan.mobile.android.nautilus.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.audio.MilestoneManager;
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;

import org.json.JSONObject;

import unnamed.DelayedCheck;
import unnamed.DiagnosticLog;
import unnamed.BifocalMessage;
import unnamed.ClientMessage;
import unnamed.MessageBus;
import unnamed.UserAgentProvider;

/**
 * Hosts either the main client webview or the bifocal webview. Both are obtained from NautilusApp
 * rather than created here.
 */
public class Fragment_WebView extends Fragment {

    public boolean restoredFromState = false;
    public UserAgentProvider webView;
    public boolean bifocal = false;
    public View rootView;
    public FrameLayout webViewHolder;
    public ProgressBar progressBar;
    // The one pending environment check: a new client page starts its 35 s again.
    private final Handler checkHandler = new Handler(Looper.getMainLooper());
    private DelayedCheck environmentCheck;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        // A restored fragment never reloads the root url.
        restoredFromState = (savedInstanceState != null);

        rootView = layoutInflater.inflate(R.layout.fragment_webview, viewGroup, false);

        // the fragment id tells whether this is the bifocal webview
        setupWebView(getId() == R.id.fragment_webview_bifocal);

        return rootView;
    }

    @Override
    public final void onDestroyView() {
        // The webview is obtained from NautilusApp, so it may now sit in another holder. Only
        // release it if this holder still owns it.
        if (webView.getParent() == webViewHolder)
            webView.release();
        super.onDestroyView();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Leaving the bifocal view reports the player state and stops the milestone manager, but
        // only while the service exists.
        if (bifocal) {
            final NautilusMediaLibraryService svc = NautilusApp.instance.mediaService;
            if (svc != null) {
                svc.reportPlayerState();
                final MilestoneManager milestoneManager = NautilusApp.instance.mediaService.milestoneManager;
                if (milestoneManager != null) {
                    milestoneManager.stop();
                }
            }
        }
    }

    public final void setupWebView(boolean bifocal) {
        this.bifocal = bifocal;

        progressBar = rootView.findViewById(R.id.progressBar);

        webViewHolder = rootView.findViewById(R.id.webViewHolder);
        // This clears only this holder. addView throws IllegalStateException if the webview still
        // has a parent elsewhere.
        webViewHolder.removeAllViews();

        final UserAgentProvider webView = bifocal
            ? NautilusApp.instance.getBifocalWebView(getActivity(), progressBar, false)
            : NautilusApp.instance.getClientWebView(getActivity(), progressBar, false);

        this.webView = webView;
        this.webViewHolder.addView(webView);

        // load the root url only for the client, and only if nothing is loaded or restored.
        if (!bifocal                                // client
            && webView.getUrl() == null             // webview is unloaded
            && !restoredFromState                   // not restored
        ) {
            webView.loadUrl(getString(R.string.root_url));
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
                MessageBus.instance.post(
                    new BifocalMessage(json)
                );
            }
            else {
                MessageBus.instance.post(
                    new ClientMessage(json)
                );
            }

            // Only the client adds a storage path. If that lookup fails, the message is still
            // published and logged.
            String storage = "";
            try {
                if (!bifocal) {
                    storage = ", storage path: ".concat(NautilusApp.instance.clientState.getStoragePath());
                }
            }
            catch (Throwable t) {
                DiagnosticLog.logError(4019, t);
            }
            // The "app visible" value logged here is clientStarted.
            DiagnosticLog.log(
                Log.DEBUG,
                0,
                "WEBVIEW",
                "visibility change: " + name + ", app visible: " + NautilusApp.instance.clientStarted + storage
            );
        } catch (Throwable t) {
            // ignored
        }
    }

    public final void startEnvironmentCheck() {
        try {
            if (!bifocal) {
                DiagnosticLog.log(Log.DEBUG, 0, "CLIENT-ENV", "environment check timer started");
                // Runs 35 seconds later on the main thread and holds this fragment until then.
                // Each setupWebView call or client page start replaces the pending check.
                checkHandler.removeCallbacks(environmentCheck);
                environmentCheck = new DelayedCheck(26, this);
                checkHandler.postDelayed(environmentCheck, 35000L);
            }
        } catch (Throwable t) {
            DiagnosticLog.logException("", t);
        }
    }

    /**
     * Called by the activity when it finds this fragment: the fragment id tells whether this
     * holds the bifocal view, whether or not the view has been created yet.
     */
    public final void prepare() {
        bifocal = getId() == R.id.fragment_webview_bifocal;
    }

    /**
     * Called after the activity loads a page into this view: the client's environment check
     * starts again.
     */
    public final void onLoadStarted() {
        startEnvironmentCheck();
    }

    /**
     * While the auth view is up, the web view below takes no touches.
     */
    public final void setInteractive(boolean interactive) {
        webView.setOnTouchListener(interactive ? null : new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
    }
}
