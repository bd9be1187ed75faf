/*
 * Routes media-button broadcasts to the media library service. It takes the KeyEvent from the
 * intent, aborts the broadcast when it is ordered so later receivers don't also act on the key,
 * and logs player-notification dismissals. The event then goes straight to the service if the app
 * holds one. Otherwise it is stored on the application and a bind is requested. Any exception is
 * logged with code 1087.
 */
package com.brivavan.mobile.android.nautilus.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import unnamed.DiagnosticLog;

public class BroadcastReceiver_MediaButton extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            if (!intent.hasExtra(Intent.EXTRA_KEY_EVENT)) return;
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (keyEvent == null) return;
            if (isOrderedBroadcast()) {
                // prevent anything else from handling it.
                abortBroadcast();
            }

            // log dismissal of the player notification.
            try {
                // Logs only when the intent carries a "notification" extra and the key is EJECT;
                // the value labelled isPlaying is really the result of isMediaServiceBound().
                if (intent.hasExtra("notification") && keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_EJECT) {
                    DiagnosticLog.log(
                        Log.DEBUG,
                        903,
                        "MEDIA-SERVICE",
                        "Player notification dismissed. isPlaying: " + NautilusApp.instance.isMediaServiceBound() + "."
                    );
                }
            } catch (Throwable t) {
                // ignored
            }

            // either save the key event for later and bind the service,
            // or pass the event to the running service.
            final NautilusMediaLibraryService service = NautilusApp.instance.mediaService;
            // lastKeyEvent is a single slot, so a second press that arrives before the service is
            // set replaces the first one.
            if (service == null) {
                NautilusApp.instance.lastKeyEvent = keyEvent;
                NautilusApp.instance.bindMediaService();
            }
            else {
                service.handleMediaKeyEvent(keyEvent);
            }
        }
        catch (Exception t) {
            DiagnosticLog.logError(1087, t);
        }
    }
}
