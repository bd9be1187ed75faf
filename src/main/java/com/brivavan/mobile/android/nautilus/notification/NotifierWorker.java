package com.brivavan.mobile.android.nautilus.notification;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import unnamed.FailureResult;
import unnamed.MultiHolder;
import unnamed.SuccessResult;
import unnamed.WorkResult;

public class NotifierWorker extends Worker {
    public NotifierWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public final WorkResult doWork() {
        try {
            NautilusApp application = NautilusApp.instance;
            Object data = b.b.a.get("notificationData");
            // A non-string value becomes a null payload, and it is still tracked.
            String dataString = data instanceof String ? (String) data : null;
            MultiHolder track = new MultiHolder(1, dataString);
            application.tracker.track(track);
            return new SuccessResult();
        } catch (Throwable e) {
            // Any throwable, including one from tracking, reports the work as failed.
            return new FailureResult();
        }
    }
}
