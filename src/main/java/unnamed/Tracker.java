package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.notification.NotifierWorker;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

/**
 * The app's notifications. Push messages (NautilusMessagingService) and scheduled ones
 * (NotifierWorker) are shown by track() under the tag of their notification id and the fixed id
 * 8645740. A tap opens Activity_Main with action openAction and the message as extra
 * "notificationData"; a message that arrives there before the client is ready waits in
 * pendingMessage. The client's "notifier:*" messages come in through handleMessage().
 */
public class Tracker {
    public static final String CHANNEL_ID = "notifier";

    public final NautilusApp app;
    public final String openAction;
    public final NotificationManager notificationManager;
    public JSONObject pendingMessage;
    // Whether the permission prompt's rationale should be shown; reported to the client.
    public Boolean showRationale = Boolean.FALSE;

    public Tracker(NautilusApp app) {
        this.app = app;
        openAction = app.getPackageName() + ".NOTIFIER_OPEN";
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Runs once the notification permission is settled (granted, denied or not asked): makes the
     * channel and tells the client the permission state and the push token ("notifier:permission").
     */
    public void initialize() {
        createChannel();
        final boolean granted = NotificationManagerCompat.from(app).areNotificationsEnabled();
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    sendStatus(granted, task.isSuccessful() ? task.getResult() : null);
                }
            });
        } catch (Throwable e) {
            // No Firebase app is configured: the state goes out without a token.
            DiagnosticLog.logError(1088, e);
            sendStatus(granted, null);
        }
    }

    public void sendStatus(boolean granted, String token) {
        try {
            JSONObject message = new JSONObject();
            message.put("name", "notifier:permission");
            message.put("dest", "client");
            message.put("granted", granted);
            message.put("rationale", Boolean.TRUE.equals(showRationale));
            message.put("token", token);
            ClientBridge.send(message);
        } catch (Throwable e) {
            DiagnosticLog.logError(1088, e);
        }
    }

    /** Shows the message's notification ("title", "body"); a message without one is dropped. */
    public void track(MultiHolder message) {
        JSONObject notification = (JSONObject) message.info;
        if (notification == null) {
            DiagnosticLog.log(5, 1086, "NOTIFIER", "Message without a notification dropped.");
            return;
        }
        createChannel();
        String tag = message.getId();
        Intent intent = new Intent(app, Activity_Main.class);
        intent.setAction(openAction);
        intent.putExtra("notificationData", message.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(app, tag != null ? tag.hashCode() : 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String body = notification.optString("body", null);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(notification.optString("title", null))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        notificationManager.notify(tag, 8645740, builder.build());
    }

    /** Firebase dropped messages before delivery: the held message is no longer current. */
    public void clearPending() {
        pendingMessage = null;
    }

    /**
     * notifier:permission:check / request go to Activity_Main (it asks for or checks the
     * permission, then calls initialize()). notifier:schedule shows the message's notification
     * after "delay" ms through NotifierWorker, named by its "notification" "id".
     */
    public void handleMessage(String name, JSONObject message) {
        switch (name) {
            case "notifier:permission:check":
            case "notifier:permission:request":
                MessageBus.instance.post(new EventMessage(message));
                break;
            case "notifier:schedule": {
                String id = notificationId(message);
                Data input = new Data.Builder().putString("notificationData", message.toString()).build();
                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotifierWorker.class)
                        .setInitialDelay(message.optLong("delay", 0L), TimeUnit.MILLISECONDS)
                        .setInputData(input)
                        .build();
                WorkManager.getInstance(app).enqueueUniqueWork("notifier:" + id, ExistingWorkPolicy.REPLACE, request);
                break;
            }
            default:
                DiagnosticLog.log(5, 1088, "NOTIFIER", "Unknown message: " + name);
        }
    }

    private static String notificationId(JSONObject message) {
        JSONObject notification = message.optJSONObject("notification");
        return notification != null && !notification.isNull("id") ? notification.optString("id") : null;
    }

    /**
     * Called when the bifocal (book) view is revealed (DispatchRunnable, "bifocal:view:reveal").
     * The notifier has nothing to do then.
     */
    public void onBifocalRevealed() {
    }

    public void createChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    app.getString(R.string.notifier_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
