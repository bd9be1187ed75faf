/*
 * Robolectric test of the home-screen widget. A widget placed before any title is known shows the
 * app name. After the page messages, it shows the title and creator from the title:info message.
 * Tapping its root starts Activity_Main, and handing that intent to the running activity leads to
 * a nav:title message in the client web view.
 */
package com.brivavan.mobile.android.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** [widget] The home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /** The media session's id is kept process-wide; the next test's service makes it again. */
    @After
    public void releaseMediaSession() {
        NautilusApp app = AppHarness.app();
        // Each link is checked, so nothing is released when no session exists.
        if (app != null && app.mediaService != null && app.mediaService.mediaSession != null) {
            app.mediaService.mediaSession.release();
        }
    }

    @Test
    public void titleInfoUpdatesThePlacedWidgetWhoseTapOpensMainOnTheTitle() {
        NautilusApp app = AppHarness.app();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(NautilusAppWidgetProvider.class, R.layout.widget);
        assertEquals(app.getString(R.string.app_name),
                ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_title)).getText().toString());

        Activity_Main activity = AppHarness.launch(AppHarness.launcherIntent());
        // environment:ready is sent before title:info, whose title and creator are what the widget
        // assertions below expect.
        AppHarness.fromPage("{\"name\":\"environment:ready\",\"dest\":\"shell\",\"source\":\"client\"}");
        AppHarness.fromPage("{\"name\":\"title:info\",\"dest\":\"shell\",\"source\":\"client\","
                + "\"id\":\"t42\",\"title\":\"Moby Dick\",\"creator\":\"Herman Melville\"}");

        // The view is fetched again after the messages rather than reusing the one read earlier.
        View widget = widgets.getViewFor(id);
        assertEquals("Moby Dick", ((TextView) widget.findViewById(R.id.widget_title)).getText().toString());
        assertEquals("Herman Melville", ((TextView) widget.findViewById(R.id.widget_creator)).getText().toString());

        // Clears the activity started by the launch, so the next read returns the intent from the
        // tap.
        shadowOf(app).clearNextStartedActivities();
        widget.findViewById(R.id.widget_root).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_Main.class.getName(), tap.getComponent().getClassName());
        // The recorded intent is only captured, so the test delivers it to the already launched
        // activity itself.
        activity.onNewIntent(tap);
        AppHarness.settle();
        assertNotNull(AppHarness.last(app.clientWebView, "nav:title"));
    }
}
