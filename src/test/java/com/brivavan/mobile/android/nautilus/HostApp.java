package com.brivavan.mobile.android.nautilus;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;

/**
 * The host's part that Robolectric leaves out: a bind to one of the app's own services creates
 * the service and hands its binder to the connection on the main thread, as Android does.
 */
public class HostApp extends NautilusApp {
    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (intent.getComponent() == null) return super.bindService(intent, connection, flags);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = Robolectric.buildService(type, intent).create().get();
                connection.onServiceConnected(new ComponentName(this, type), service.onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return true;
    }
}
