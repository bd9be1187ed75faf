package com.brivavan.mobile.android.nautilus;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;

import org.robolectric.Robolectric;

/**
 * The host's part that Robolectric leaves out: a bind to one of the app's own services creates
 * the service and hands its binder to the connection on the main thread, as Android does.
 */
public class HostApp extends NautilusApp {
    // The media service made last. media3 keeps session ids process-wide, so its session ends
    // before another is made (for a new app, or after a test that left it).
    private static NautilusMediaLibraryService lastMediaService;

    /**
     * Each app is a new process: Robolectric keeps static fields from one test to the next, so the
     * process-wide state of the app before (database helper, preferences, bus subscriptions) is
     * dropped here.
     */
    public HostApp() {
        unnamed.DbHelper.instance = null;
        unnamed.AppPrefs.prefs = null;
        unnamed.MessageBus.instance.subscriptions.clear();
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (intent.getComponent() == null) return super.bindService(intent, connection, flags);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (lastMediaService != null && lastMediaService.mediaSession != null) {
                    try {
                        lastMediaService.mediaSession.release();
                    } catch (Throwable e) {
                        // media3 forgets the id before it releases the rest.
                    }
                }
                Service service = Robolectric.buildService(type, intent).create().get();
                if (service instanceof NautilusMediaLibraryService) lastMediaService = (NautilusMediaLibraryService) service;
                connection.onServiceConnected(new ComponentName(this, type), service.onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return true;
    }
}
