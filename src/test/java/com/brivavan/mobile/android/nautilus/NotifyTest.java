/*
 * Tests the notification tracker from end to end. A push message given to the messaging service
 * posts a notification on the notifier channel. Its tap opens the main screen with the message,
 * which is held until the client sends environment:ready and then delivered as notifier:handle.
 * The notifier:schedule command runs the notifier worker through a test WorkManager, and a
 * permission check reports its status. Each test launches the app as it needs, reads it through
 * AppHarness, and releases the media session afterwards.
 */
package com.brivavan.mobile.android.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.brivavan.mobile.android.nautilus.notification.NautilusMessagingService;
import com.brivavan.mobile.android.nautilus.notification.NotifierWorker;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.concurrent.Executors;

/** [notify] The tracker: push messages, the notifier worker, the notifier commands and the tap. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    /**
     * The notification id n1 becomes the notification's tag and its work name. The supplement is
     * passed through to the client unchanged.
     */
    private static final String MESSAGE =
            "{\"notification\":{\"id\":\"n1\",\"title\":\"Hold ready\",\"body\":\"Moby Dick is ready.\"},"
                    + "\"supplement\":{\"titleId\":\"42\"}}";

    /** The media session's id is kept process-wide; the next test's service makes it again. */
    @After
    public void releaseMediaSession() {
        // Each part is checked for null, because some tests never launch the main screen or make a
        // media service.
        if (app() != null && app().mediaService != null && app().mediaService.mediaSession != null) {
            app().mediaService.mediaSession.release();
        }
    }

    private static NautilusApp app() {
        return AppHarness.app();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Each push makes a new messaging service and sends a message with the JSON under its data
     * key; null sends a message with no data at all.
     */
    private static void push(String data) {
        NautilusMessagingService service = Robolectric.buildService(NautilusMessagingService.class).create().get();
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        if (data != null) message.addData("data", data);
        service.onMessageReceived(message.build());
    }

    /**
     * Finds the notification by its tag and the numeric id used for it throughout these tests, and
     * returns the intent saved in its content PendingIntent.
     */
    private static Intent tapIntent(String tag) {
        Notification notification = notifications().getNotification(tag, 8645740);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Counts each notifier:handle delivered to the client view, so a message delivered twice
     * counts twice.
     */
    private static int handled() {
        int count = 0;
        for (JSONObject message : AppHarness.delivered(app().clientWebView)) {
            if ("notifier:handle".equals(message.optString("name"))) count++;
        }
        return count;
    }

    @Test
    public void pushMessagePostsANotificationWhoseTapOpensMainWithTheMessage() throws Exception {
        AppHarness.launch(AppHarness.launcherIntent());
        push(MESSAGE);

        Notification notification = notifications().getNotification("n1", 8645740);
        assertNotNull(notification);
        assertEquals("Hold ready", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Moby Dick is ready.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("notifier", notification.getChannelId());
        assertNotNull(((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("notifier"));
        Intent tap = tapIntent("n1");
        assertEquals(Activity_Main.class.getName(), tap.getComponent().getClassName());
        assertEquals(app().tracker.openAction, tap.getAction());
        // The tap carries the whole message. Both sides are parsed and re-serialized so that
        // formatting does not matter.
        assertEquals(new JSONObject(MESSAGE).toString(), tap.getStringExtra("notificationData"));
    }

    @Test
    public void pushMessagesWithoutNotificationPostNothingAndWithoutSupplementPostOne() {
        // A message without a notification object and a message without data post nothing. A
        // notification with only an id and a title, and no supplement, still posts one.
        push("{\"supplement\":{\"titleId\":\"42\"}}");
        push(null);
        assertEquals(0, notifications().size());

        push("{\"notification\":{\"id\":\"n2\",\"title\":\"Due soon\"}}");
        assertEquals(1, notifications().size());
        assertEquals("Due soon", notifications().getNotification("n2", 8645740).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tapIsHeldUntilTheClientIsReadyAndSentAtOnceAfter() throws Exception {
        // The tap launches the main screen before the client is ready. Nothing is delivered yet,
        // the message is held as pending, and the notification is cancelled.
        push(MESSAGE);
        Activity_Main activity = AppHarness.launch(tapIntent("n1"));
        assertEquals(0, handled());
        assertEquals("notification cancelled on the tap", 0, notifications().size());
        assertNotNull(app().tracker.pendingMessage);

        // environment:ready from the client delivers the held message to the client and clears the
        // pending one.
        AppHarness.fromPage("{\"name\":\"environment:ready\",\"dest\":\"shell\",\"source\":\"client\"}");
        JSONObject handle = AppHarness.last(app().clientWebView, "notifier:handle");
        assertEquals("client", handle.getString("dest"));
        assertEquals("n1", handle.getJSONObject("notification").getString("id"));
        assertEquals("42", handle.getJSONObject("supplement").getString("titleId"));
        assertNull(app().tracker.pendingMessage);

        // Once the client is ready, a second tap is delivered straight away through onNewIntent,
        // giving two deliveries in all.
        push(MESSAGE);
        activity.onNewIntent(tapIntent("n1"));
        AppHarness.settle();
        assertEquals(2, handled());
        assertEquals(0, notifications().size());
    }

    @Test
    public void deletedMessagesDropTheHeldTap() {
        push(MESSAGE);
        AppHarness.launch(tapIntent("n1"));
        // onDeletedMessages drops the held tap, so the later ready delivers nothing.
        Robolectric.buildService(NautilusMessagingService.class).create().get().onDeletedMessages();

        AppHarness.fromPage("{\"name\":\"environment:ready\",\"dest\":\"shell\",\"source\":\"client\"}");
        assertEquals(0, handled());
    }

    @Test
    public void scheduleRunsTheNotifierWorker() throws Exception {
        // The synchronous executor runs work on the calling thread. It is set up before the launch
        // so that WorkManager.getInstance returns this test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        AppHarness.launch(AppHarness.launcherIntent());

        // The schedule command is the message plus routing fields and a delay of 3600000 ms, one
        // hour.
        JSONObject schedule = new JSONObject(MESSAGE).put("name", "notifier:schedule").put("dest", "shell")
                .put("delay", 3600000);
        AppHarness.fromPage(schedule);
        WorkManager workManager = WorkManager.getInstance(app());
        // The unique work name is notifier: followed by the notification id.
        List<WorkInfo> work = workManager.getWorkInfosForUniqueWork("notifier:n1").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertEquals(0, notifications().size());

        // Marking the initial delay as met runs the worker without waiting the hour, and the
        // worker then posts the notification.
        WorkManagerTestInitHelper.getTestDriver(app()).setInitialDelayMet(work.get(0).getId());
        AppHarness.settle();
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(work.get(0).getId()).get().getState());
        assertEquals("Hold ready", notifications().getNotification("n1", 8645740).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void workerWithoutInputFails() {
        // A worker built with no input data returns a failure and posts nothing.
        NotifierWorker worker = TestWorkerBuilder.from(app(), NotifierWorker.class, Executors.newSingleThreadExecutor()).build();
        assertTrue(worker.doWork() instanceof ListenableWorker.Result.Failure);
        assertEquals(0, notifications().size());
    }

    @Test
    public void permissionCheckReachesMainWhichInitializesTheTracker() throws Exception {
        AppHarness.launch(AppHarness.launcherIntent());
        // The main screen answers with granted true and rationale false. Handling the check also
        // creates the notifier channel.
        AppHarness.fromPage("{\"name\":\"notifier:permission:check\",\"dest\":\"shell\",\"source\":\"client\"}");

        JSONObject status = AppHarness.last(app().clientWebView, "notifier:permission");
        assertTrue(status.getBoolean("granted"));
        assertFalse(status.getBoolean("rationale"));
        assertNotNull(((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("notifier"));
    }
}
