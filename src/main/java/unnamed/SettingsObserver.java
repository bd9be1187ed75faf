package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

import com.brivavan.mobile.android.nautilus.NautilusApp;

/**
 * Watches the system and secure settings (font scale, accessibility, ...) and sends the platform
 * traits to the client again when one changes.
 */
public final class SettingsObserver extends ContentObserver {
    public NautilusApp app;

    public SettingsObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        app.clientBridge.sendPlatformTraits(null, null, null);
    }
}
