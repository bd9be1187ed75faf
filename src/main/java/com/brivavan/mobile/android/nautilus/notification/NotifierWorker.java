/*
 * A WorkManager job that reads the "notificationData" input, wraps it in a MultiHolder and hands
 * it to the application's tracker, the same path NautilusMessagingService uses for pushed data.
 * The work succeeds when tracking returns and fails if anything throws.
 */
package com.brivavan.mobile.android.nautilus.notification;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import unnamed.MultiHolder;

public class NotifierWorker extends Worker {
    public NotifierWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public final ListenableWorker.Result doWork() {
        try {
            NautilusApp application = NautilusApp.instance;
            Object data = getInputData().getKeyValueMap().get("notificationData");
            // A missing or non-string value becomes a null payload, which fails the work.
            String dataString = data instanceof String ? (String) data : null;
            MultiHolder track = new MultiHolder(1, dataString);
            application.tracker.track(track);
            return ListenableWorker.Result.success();
        } catch (Throwable e) {
            return ListenableWorker.Result.failure();
        }
    }
}
