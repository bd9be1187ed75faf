package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.KeyEvent;

import com.brivavan.mobile.android.nautilus.NautilusApp;

/**
 * The app's binding to the media service. A media key that arrived before the service was bound is
 * handed to it once it is.
 */
public final class MediaServiceConnection implements ServiceConnection {
    public final int kind;
    public final NautilusApp app;

    public MediaServiceConnection(int kind, NautilusApp app) {
        this.kind = kind;
        this.app = app;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        app.mediaService = ((LibraryBinder) binder).service;
        KeyEvent keyEvent = app.lastKeyEvent;
        if (keyEvent != null) {
            app.lastKeyEvent = null;
            app.mediaService.handleMediaKeyEvent(keyEvent);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        app.mediaService = null;
    }
}
