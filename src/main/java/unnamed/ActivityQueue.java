package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "dervish" activity queue. Records from the web client are POSTed to their "url" on the
 * executor, with the web views' cookies (the app's default CookieHandler). A record that fails is
 * tried again after a delay that doubles from minDelay up to maxDelay, and at once when the
 * network comes back (flush). It runs on the main looper.
 */
public final class ActivityQueue extends Handler {
    public NautilusApp app;
    public Executor executor;
    public long createdAt;
    public long lastRunAt;
    public long minDelay;
    public long maxDelay;
    public HashMap<String, ActivityRecord> tasks;

    public ActivityQueue(Looper looper) {
        super(looper);
    }

    public final synchronized ActivityRecord findOrCreate(String id) {
        ActivityRecord record = tasks.get(id);
        if (record == null) {
            record = new ActivityRecord(new JSONObject());
            record.id = id;
        }
        return record;
    }

    /**
     * now sends the record at once; otherwise it waits out its back-off delay first.
     */
    public final void dispatch(final ActivityRecord record, Boolean now) {
        removeCallbacksAndMessages(record);
        final Runnable send = new Runnable() {
            @Override
            public void run() {
                send(record);
            }
        };
        if (now) {
            executor.execute(send);
            return;
        }
        long delay = minDelay << Math.min(record.attempts - 1, 16);
        delay = Math.max(minDelay, Math.min(maxDelay, delay));
        postAtTime(new Runnable() {
            @Override
            public void run() {
                executor.execute(send);
            }
        }, record, SystemClock.uptimeMillis() + delay);
    }

    /**
     * Sends every queued record now, for example when the network is reachable again.
     */
    public final void flush(Object reason, Object callback) {
        ArrayList<ActivityRecord> records;
        synchronized (this) {
            records = new ArrayList<>(tasks.values());
        }
        for (ActivityRecord record : records) {
            dispatch(record, Boolean.TRUE);
        }
    }

    /**
     * Answers the client with those of the given ids that are still queued; the others have been
     * sent.
     */
    public final void reportPending(String source, ArrayList<String> ids) {
        JSONArray pending = new JSONArray();
        synchronized (this) {
            for (String id : ids) {
                if (tasks.containsKey(id)) {
                    pending.put(id);
                }
            }
        }
        try {
            JSONObject reply = new JSONObject();
            reply.accumulate("name", "dervish:activity:pending");
            reply.accumulate("dest", source);
            reply.accumulate("source", "shell");
            reply.put("activities", pending);
            ClientBridge.send(reply);
        } catch (Throwable e) {
            DiagnosticLog.logError(2017, e);
        }
    }

    final void send(ActivityRecord record) {
        lastRunAt = System.currentTimeMillis();
        String url = record.json.optString("url");
        int status = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", app.getUserAgent());
            OutputStream out = connection.getOutputStream();
            out.write(record.json.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            status = connection.getResponseCode();
            connection.disconnect();
        } catch (Throwable e) {
            DiagnosticLog.logError(2017, e);
        }
        if (status >= 200 && status < 300) {
            synchronized (this) {
                tasks.remove(record.getId());
            }
            DiagnosticLog.log(3, 0, "DERVISH", "activity sent: " + record.getId());
            return;
        }
        record.attempts++;
        DiagnosticLog.log(4, 0, "DERVISH", "activity " + record.getId() + " not sent (" + status + "), attempt " + record.attempts);
        dispatch(record, Boolean.FALSE);
    }
}
