/*
 * Does one of two jobs on whichever thread runs it, picked by the constructor used: it either
 * seeks the given player at once, or builds a media item for one part file and loads it into the
 * service's player. Only the fields of the chosen constructor are set, and run() reads only those.
 */
package unnamed;

import android.os.Bundle;

import androidx.media3.common.MediaItem;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;

/**
 * Either plays one part file of the open book from a position (the service's handleSeek), or runs
 * a seek the player wrapper posted (NautilusMediaPlayer.seekTo).
 */
public final class SeekTask implements Runnable {
    public final String path;
    public final NautilusApp app;
    public final NautilusMediaLibraryService service;
    public final long positionMs;
    public final OpenSource source;
    public final NautilusMediaPlayer player;

    public SeekTask(String path, NautilusApp app, NautilusMediaLibraryService service, long positionMs, OpenSource source) {
        this.path = path;
        this.app = app;
        this.service = service;
        this.positionMs = positionMs;
        this.source = source;
        // Leaving player null is what sends run() down the item-building path.
        this.player = null;
    }

    public SeekTask(long positionMs, NautilusMediaPlayer player) {
        this.path = null;
        this.app = null;
        this.service = null;
        this.positionMs = positionMs;
        this.source = null;
        // Only positionMs and player are set; run() returns right after seekNow, so the null
        // service, app and source are never read.
        this.player = player;
    }

    @Override
    public void run() {
        // A non-null player is the only test that chooses between the two jobs.
        if (player != null) {
            NautilusMediaPlayer.seekNow(positionMs, player);
            return;
        }
        // MediaSourceFactory reads the part path and start position back from these extras.
        String titleId = app.currentTitle != null ? app.currentTitle.id : null;
        Bundle extras = new Bundle();
        // The same name also prefixes the media id; with name "X" and title id "abc" the id is
        // "X|abc", and with no current title it becomes "X|null".
        extras.putString("itemType", source.name());
        extras.putString("titleId", titleId);
        extras.putString("path", path);
        extras.putLong("position", positionMs);
        MediaItem item = new MediaItem.Builder()
            .setMediaId(source.name() + "|" + titleId)
            .setRequestMetadata(new MediaItem.RequestMetadata.Builder().setExtras(extras).build())
            .build();
        service.audioPlayer.setMediaItem(item);
        // setMediaItem only replaces the item; prepare() is what starts loading the new one.
        service.audioPlayer.prepare();
    }
}
