package unnamed;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaSession;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;

/**
 * Completes a media session request with the items to play and the start position chosen for
 * them. kind 3 holds one MediaItem, kind 4 the caller's list of items.
 */
public final class ProxyError implements PositionCallback {
    public final int kind;
    public final SettableFuture future;
    public final Object items;

    public ProxyError(int kind, SettableFuture future, Object items) {
        this.kind = kind;
        this.future = future;
        this.items = items;
    }

    @Override
    public final void onResult(StartPosition position) {
        // The item list holds the title, and the spine item is resolved from the item's extras, so
        // the start index is always the first item.
        List<MediaItem> list = kind == 3 ? ImmutableList.of((MediaItem) items) : (List<MediaItem>) items;
        future.set(new MediaSession.MediaItemsWithStartPosition(list, 0, position.positionMs));
    }
}
