package unnamed;

import android.os.Binder;

import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;

/**
 * The local binder of the media service: the app reaches the service through it.
 */
public final class LibraryBinder extends Binder {
    public final NautilusMediaLibraryService service;

    public LibraryBinder(NautilusMediaLibraryService service) {
        this.service = service;
    }
}
