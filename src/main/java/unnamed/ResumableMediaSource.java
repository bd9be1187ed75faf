package unnamed;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.ForwardingTimeline;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.WrappingMediaSource;

/**
 * A source that starts at startMs: its window's default position is moved there, so a player
 * told to start at the default position begins at startMs while the whole part stays seekable.
 */
public final class ResumableMediaSource extends WrappingMediaSource {
    public final long startMs;

    public ResumableMediaSource(MediaSource mediaSource, long startMs) {
        super(mediaSource);
        this.startMs = startMs;
    }

    @Override
    protected void onChildSourceInfoRefreshed(Timeline newTimeline) {
        refreshSourceInfo(new ForwardingTimeline(newTimeline) {
            @Override
            public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
                super.getWindow(windowIndex, window, defaultPositionProjectionUs);
                window.defaultPositionUs = startMs * 1000L;
                return window;
            }
        });
    }
}
