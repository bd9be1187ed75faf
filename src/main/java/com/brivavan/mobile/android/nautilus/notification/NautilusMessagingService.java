/*
 * Handles Firebase Cloud Messaging. An incoming message's "data" entry, when present, is wrapped
 * in a MultiHolder and passed to the application's tracker, and messages without that entry are
 * ignored. When the service reports deleted messages, the tracker's pending items are cleared.
 */
package com.brivavan.mobile.android.nautilus.notification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.util.Map;

import unnamed.DiagnosticLog;
import unnamed.MultiHolder;

public class NautilusMessagingService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            final Map<String, String> dataMap = remoteMessage.getData();
            final String payload = dataMap.containsKey("data") ? dataMap.get("data") : null;
            if (payload != null) {
                final MultiHolder entry = new MultiHolder(1, payload);
                NautilusApp.instance.tracker.track(entry);
            }
        } catch (Throwable t) {
            DiagnosticLog.logError(1086, t);
        }
    }

    @Override
    public final void onDeletedMessages() {
        NautilusApp.instance.tracker.clearPending();
    }
}
