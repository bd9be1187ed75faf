package unnamed;

import androidx.lifecycle.Observer;

import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;

/**
 * Kind 2: the media service's handler for "audioproxy:*" messages from the web views.
 */
public final class EventHandler implements Observer<AudioProxyMessage> {
    public final NautilusMediaLibraryService service;
    public final int kind;

    public EventHandler(NautilusMediaLibraryService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void onChanged(AudioProxyMessage message) {
        throw new UnsupportedOperationException("PENDING audio");
    }
}
