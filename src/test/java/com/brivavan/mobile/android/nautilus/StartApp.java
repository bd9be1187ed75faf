package com.brivavan.mobile.android.nautilus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start (README): the app in its host, Robolectric. Not one of the tests: surefire runs it
 * only when asked for with -Dtest=StartApp.
 *
 *   -Dstart.action=...  -Dstart.data=...  -Dstart.extras=key=value;key=value   the launch intent
 *                                                   (default: the launcher's)
 *   -Dstart.messages=FILE   one JSON message a line, handed to the JavaScript interface of the web
 *                           view its "source" names ("client" if none)
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent intent = AppHarness.launcherIntent();
        String action = System.getProperty("start.action", "");
        if (!action.isEmpty()) intent.setAction(action).removeCategory(Intent.CATEGORY_LAUNCHER);
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) intent.setData(Uri.parse(data));
        for (String pair : System.getProperty("start.extras", "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        // WorkManager as the host runs it, on this thread; scheduled work is run at the end.
        WorkManagerTestInitHelper.initializeTestWorkManager(AppHarness.app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        AppHarness.launch(intent);

        String file = System.getProperty("start.messages", "");
        if (!file.isEmpty()) {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) AppHarness.fromPage(line);
            }
        }
        // The app's other threads (the player, downloads) get two seconds of real time, the main
        // looper running all along, its clock following the time that passes.
        long last = System.currentTimeMillis();
        for (long end = last + 2000; last < end; ) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        for (WorkInfo work : WorkManager.getInstance(AppHarness.app())
                .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            WorkManagerTestInitHelper.getTestDriver(AppHarness.app()).setInitialDelayMet(work.getId());
        }
        AppHarness.settle();

        NautilusApp app = AppHarness.app();
        StringBuilder out = new StringBuilder("\n==== what the app did\n");
        for (String view : new String[] {"client", "bifocal"}) {
            if (AppHarness.view(view) == null) continue;
            out.append("-- ").append(view).append(" web view, loaded ")
                    .append(shadowOf(AppHarness.view(view)).getLastLoadedUrl()).append('\n');
            for (String script : AppHarness.scripts(AppHarness.view(view))) {
                out.append("  ").append(script).append('\n');
            }
        }
        out.append("-- activities started\n");
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            out.append("  ").append(started).append(' ').append(started.getExtras()).append('\n');
        }
        out.append("-- services started\n");
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            out.append("  ").append(started).append('\n');
        }
        out.append("-- notifications posted\n");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            out.append("  ").append(notification.extras.get(Notification.EXTRA_TITLE)).append(": ")
                    .append(notification.extras.get(Notification.EXTRA_TEXT)).append('\n');
        }
        out.append("-- log\n");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            out.append("  ").append(item.tag).append(": ").append(item.msg).append('\n');
        }
        System.out.println(out);
    }
}
