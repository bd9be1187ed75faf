/*
 * Launches Activity_Main through the launcher intent and checks the start as a user sees it. It
 * expects a debug log line marking the start, the client web view loaded with root_url and hosted
 * in the activity's webViewHolder, and a network:info message delivered to the client page.
 * AppHarness.launch settles the main looper and the bridge's thread first, so every message the
 * start sends is already recorded when the checks run.
 */
package com.brivavan.mobile.android.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;
import android.view.ViewGroup;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** [join] The app starts as its users start it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartShowsTheClientOnRootUrlAndSendsTheNetworkState() throws Exception {
        Activity_Main activity = AppHarness.launch(AppHarness.launcherIntent());
        NautilusApp app = AppHarness.app();

        // The flag is OR-ed over every captured log item, so one matching DEBUG line anywhere in
        // the log is enough.
        boolean started = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            started |= item.type == Log.DEBUG && item.msg.contains("[APP STARTED");
        }
        assertTrue("start-up log line", started);

        assertNotNull(app.clientWebView);
        assertEquals(activity.getString(R.string.root_url), shadowOf(app.clientWebView).getLastLoadedUrl());
        ViewGroup holder = activity.findViewById(R.id.webViewHolder);
        // The client view is app-wide, so this checks that the launch moved it into this
        // activity's holder.
        assertSame(holder, app.clientWebView.getParent());

        assertNotNull("network:info reaches the client", AppHarness.last(app.clientWebView, "network:info"));
    }
}
