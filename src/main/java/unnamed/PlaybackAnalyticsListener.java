/*
 * Receives ExoPlayer analytics events and writes two of them, player errors and audio underruns,
 * to the diagnostic log at warning level. The other AnalyticsListener callbacks keep their empty
 * defaults.
 */
package unnamed;

import android.util.Log;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;

/**
 * Logs the player's errors and audio underruns for diagnostics.
 */
public final class PlaybackAnalyticsListener implements AnalyticsListener {
    public final NautilusMediaLibraryService service;

    public PlaybackAnalyticsListener(NautilusMediaLibraryService service) {
        this.service = service;
    }

    @Override
    public void onPlayerError(EventTime eventTime, PlaybackException error) {
        // The position is the playback position in ms at the event's time, so the log shows where
        // in the item the error happened.
        DiagnosticLog.log(Log.WARN, 0, "PLAYER", "player error " + error.getErrorCodeName() + " at " + eventTime.currentPlaybackPositionMs);
    }

    @Override
    public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        // Only the buffer duration is logged; bufferSize and elapsedSinceLastFeedMs are dropped.
        DiagnosticLog.log(Log.WARN, 0, "PLAYER", "audio underrun; buffer " + bufferSizeMs + " ms");
    }
}
