package unnamed;

import androidx.lifecycle.Observer;

import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;
import com.brivavan.mobile.android.nautilus.data.TitleMetadata;

import java.util.List;

/**
 * Kind 8: observes the playable titles and tells the media browsers (Android Auto) that the
 * library root changed.
 */
public final class LibraryListener implements Observer<List<TitleMetadata>> {
    public final int kind;
    public final NautilusMediaLibraryService service;

    public LibraryListener(int kind, NautilusMediaLibraryService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void onChanged(List<TitleMetadata> titles) {
        if (service.mediaSession != null) {
            service.mediaSession.notifyChildrenChanged(service.getRootId(), titles != null ? titles.size() : 0, null);
        }
    }
}
