/*
 * Reacts to player callbacks by keeping the controller's playback state, the media session and the
 * now-playing metadata in step with the player. When playback ends, it advances to the next part
 * of a multi-part book or ends the title. When the player is ready, it publishes session commands,
 * records the prepared source and decides whether to start. A batch of events arriving while the
 * state is started but the player no longer wants to play demotes the state to paused or stopped.
 * The controller holds the shared state: its player, libraryService, playerState, lastSource and
 * refreshPending are read and written across these callbacks.
 */
package unnamed;

import android.os.BaseBundle;
import android.text.TextUtils;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;

import java.util.ArrayList;
import java.util.HashSet;

public final class PlaybackListener implements Player.Listener {
    /**
     * Previous suppression reason, starting at 0 (none); it is read before being overwritten so
     * the next callback can tell which reason just ended.
     */
    public int suppressionReason;
    public final NautilusMediaPlayer controller;

    public PlaybackListener(NautilusMediaPlayer controller) {
        this.controller = controller;
    }

    @Override
    public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        DiagnosticLog.log(3, 0, "PLAYER", "playbackParameters changed. playerSpeed: " + playbackParameters.speed);
        // The speed is read back from the player, not taken from the callback argument.
        Player player = controller.player;
        // Any failure while reading parameters or rebuilding track selection is printed and
        // swallowed, so the callback never throws into the player.
        try {
            Float requestedSpeed = controller.requestedSpeed;
            float playerSpeed = player.getPlaybackParameters().speed;
            // Boxed Float equality means a null requested speed never matches, so it also disables
            // offload. Example: requested 1.5 with the player reporting 1.0 is a mismatch and
            // turns offload off; both at 1.5 only logs the verified state.
            if (!Float.valueOf(playerSpeed).equals(requestedSpeed)) {
                DiagnosticLog.log(4, 0, "PLAYER", "speed mismatch detected. Disable audio offload. requestedSpeed: " + requestedSpeed + "; playerSpeed: " + player.getPlaybackParameters().speed);
                TrackSelectionParameters.AudioOffloadPreferences params = new TrackSelectionParameters.AudioOffloadPreferences.Builder().setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED).build();
                // The change goes through the controller and is built from the player's current
                // parameters, so only the offload preference differs.
                controller.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setAudioOffloadPreferences(params).build());
                return;
            }
            float verifiedSpeed = player.getPlaybackParameters().speed;
            boolean enabled = player.getTrackSelectionParameters().audioOffloadPreferences.audioOffloadMode == TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_ENABLED;
            DiagnosticLog.log(2, 0, "PLAYER", "speed verified. requestedSpeed: " + requestedSpeed + "; playerSpeed: " + verifiedSpeed + "; audio offload enabled: " + enabled);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        NautilusMediaLibraryService service = controller.libraryService;
        Player player = controller.player;
        // Any state other than buffering, ready and ended is only logged.
        if (playbackState != Player.STATE_BUFFERING) {
            if (playbackState != Player.STATE_READY) {
                if (playbackState != Player.STATE_ENDED) {
                    DiagnosticLog.log(2, 0, "PLAYER", "PlayerState " + playbackState);
                    return;
                }
                DiagnosticLog.log(2, 0, "PLAYER", "PlayerState END");
                // With no current item, the ended state does nothing further.
                if (player.getCurrentMediaItem() != null) {
                    NautilusApp app = NautilusApp.instance;
                    String nextId = null;
                    BookSession openBook = app.currentOpenbook;
                    if (openBook != null && openBook.isMultiPart()) {
                        BookSession book = app.currentOpenbook;
                        ArrayList parts = book.spine;
                        // A next part exists only while spineIndex is before the last element.
                        // Example: with three parts and spineIndex 1, the path at index 2 is
                        // picked; at spineIndex 2, nextId stays null and the title ends.
                        if (parts != null && book.spineIndex < parts.size() - 1) {
                            nextId = ((PlaylistItem) parts.get(book.spineIndex + 1)).path;
                        }
                    }
                    if (nextId == null) {
                        DiagnosticLog.log(3, 0, "PLAYER", "onCompletion end of title");
                        controller.stop();
                        // End-of-title work is posted to the app handler after stop, so it runs
                        // after this callback returns.
                        app.handler.post(new EndOfTitleTask(controller, 5));
                        return;
                    }
                    BookSession currentBook = app.currentOpenbook;
                    if (currentBook != null && !currentBook.isPlayable()) {
                        DiagnosticLog.log(5, 0, "PLAYER", "onCompletion title not playable");
                        controller.handleError();
                        return;
                    }
                    DiagnosticLog.log(3, 0, "PLAYER", "onCompletion play next file");
                    // Both flags are set before the seek, so the READY that follows loading the
                    // next file finds playRequested true and starts playback; the seek begins at
                    // position 0.
                    app.playRequested = true;
                    controller.playingNextPart = true;
                    service.handleSeek(nextId, 0L, OpenSource.SHELL);
                    return;
                }
                return;
            }
            DiagnosticLog.log(2, 0, "PLAYER", "PlayerState READY. currentState: " + controller.playerState);
            NautilusApp app = NautilusApp.instance;
            ArrayList customActions = service.customActions;
            service.buildCustomActions();
            MediaSession session = service.mediaSession;
            if (session != null) {
                session.setCustomLayout(customActions);
                session.setMediaButtonPreferences(customActions);
            }
            // Session commands start from the library defaults and gain the command of each custom
            // button; buttons without a session command add nothing.
            SessionCommands.Builder set = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon();
            int size = customActions.size();
            int index = 0;
            while (index < size) {
                Object item = customActions.get(index);
                index++;
                SessionCommand entry = ((CommandButton) item).sessionCommand;
                if (entry != null) {
                    set.add(entry);
                }
            }
            // Commands are granted only to the notification controller, and only when both a
            // session and that controller exist.
            if (session != null && session.getMediaNotificationControllerInfo() != null) {
                MediaSession.ControllerInfo notificationPreferences = session.getMediaNotificationControllerInfo();
                session.setAvailableCommands(notificationPreferences, set.build(), NautilusMediaLibraryService.buildSessionCommands());
            }
            MediaItem mediaItem = player.getCurrentMediaItem();
            MediaMetadata mediaMetadata;
            BaseBundle bundle;
            // Extras come from the item's media metadata when present, otherwise from its request
            // metadata; bundle stays null when neither exists.
            if (mediaItem == null || (mediaMetadata = mediaItem.mediaMetadata) == null || (bundle = mediaMetadata.extras) == null) {
                MediaItem fallbackItem = player.getCurrentMediaItem();
                bundle = null;
                if (fallbackItem != null) {
                    MediaItem.RequestMetadata mediaFragment = fallbackItem.requestMetadata;
                    if (mediaFragment != null) {
                        bundle = mediaFragment.extras;
                    }
                }
            }
            String itemType = null;
            if (bundle != null) {
                itemType = bundle.getString("itemType");
            }
            // Only a READY reached while playerState is PREPARING runs this block and moves the
            // state to PREPARED; READY in any other state skips it.
            if (controller.playerState == PlaybackState.STATE_PREPARING) {
                DiagnosticLog.log(2, 0, "PLAYER", "set STATE_PREPARED");
                controller.playerState = PlaybackState.STATE_PREPARED;
                service.setPrepared(true);
                if (itemType != null) {
                    // Each hash match is confirmed by equals, so only the exact strings RESUME,
                    // BOOKMARK and CHAPTER mark a positioned start.
                    switch (itemType.hashCode()) {
                        case -1881097171:
                            if (itemType.equals("RESUME")) {
                                controller.setPositionedStart(true);
                            }
                            break;
                        case -1506962122:
                            if (itemType.equals("BOOKMARK")) {
                                controller.setPositionedStart(true);
                            }
                            break;
                        case 1456998445:
                            if (itemType.equals("CHAPTER")) {
                                controller.setPositionedStart(true);
                            }
                            break;
                    }
                }
                String path = null;
                if (bundle != null) {
                    path = bundle.getString("path");
                }
                // lastSource becomes null when the extras carry no path.
                controller.lastSource = path;
                BookSession openBook = app.currentOpenbook;
                if (openBook != null) {
                    ArrayList parts = openBook.spine;
                    if (path != null) {
                        int partIndex = 0;
                        // The first spine entry whose path is a suffix of the source path sets
                        // spineIndex; with no match or no path, the index is left unchanged.
                        while (partIndex < parts.size()) {
                            if (path.endsWith(((PlaylistItem) parts.get(partIndex)).path)) {
                                openBook.spineIndex = partIndex;
                                break;
                            }
                            partIndex++;
                        }
                    }
                }
            }
            // A pending refresh adds one metadata update before the unconditional one, and the
            // flag is then cleared.
            if (controller.refreshPending) {
                service.updateNowPlayingMetadata(false);
                controller.refreshPending = false;
            }
            service.updateNowPlayingMetadata(false);
            MediaItem currentItem = player.getCurrentMediaItem();
            Object streamSource = null;
            if (currentItem != null) {
                MediaItem.LocalConfiguration location = currentItem.localConfiguration;
                if (location != null) {
                    streamSource = location.uri;
                }
            }
            // String.valueOf turns a missing URI into "null", which does not start with http, so
            // such items count as not streaming.
            String streamUrl = String.valueOf(streamSource);
            boolean autoPlay = NautilusApp.instance.playRequested;
            boolean playWhenReady = player.getPlayWhenReady();
            String diagnosticPartInfo = "";
            boolean streaming = streamUrl.startsWith("http");
            String currentBookFilePath = controller.lastSource;
            try {
                // The diagnostic text is the slice from Part up to .mp3, e.g. Part03 for a path
                // ending in Part03.mp3; if .mp3 is missing or comes first, substring throws and
                // the text stays empty.
                if (currentBookFilePath != null && currentBookFilePath.contains("Part")) {
                    int partNumberStart = controller.lastSource.indexOf("Part");
                    int partNumberEnd = controller.lastSource.indexOf(".mp3");
                    diagnosticPartInfo = controller.lastSource.substring(partNumberStart, partNumberEnd);
                }
            } catch (Throwable t) {
                // ignore
            }
            DiagnosticLog.log(3, 0, "PLAYER", "PlayerState READY. isStreaming: " + streaming + ", autoPlay: " + autoPlay + ", type: " + itemType + " playWhenReady: " + playWhenReady + " " + diagnosticPartInfo);
            // Playback starts when the player already wants to play or a play was requested.
            // Otherwise it auto-starts only for an open single-part book, and stays idle with no
            // open book or a multi-part one.
            if (player.getPlayWhenReady() || app.playRequested) {
                controller.startIfReady();
            } else {
                BookSession openBook = app.currentOpenbook;
                if (openBook == null || openBook.isMultiPart()) {
                    return;
                }
                controller.startIfReady();
            }
            return;
        }
        // Buffering is only logged; playerState is left as it was.
        DiagnosticLog.log(2, 0, "PLAYER", "PlayerState Buffering");
    }

    @Override
    public final void onEvents(Player player, Player.Events events) {
        NautilusMediaLibraryService service = controller.libraryService;
        // Runs for any event batch while the controller's state is started but the player no
        // longer wants to play. It turns that into a pause, or a stop when no item is loaded.
        if (!player.getPlayWhenReady() && controller.playerState == PlaybackState.STATE_STARTED) {
            ArrayList ints = new ArrayList();
            int i = 0;
            int size = events.size();
            while (i < size) {
                int eventId = events.get(i);
                ints.add(eventId);
                i++;
            }
            // Event ids are joined for the log, e.g. "5, 7".
            String eventIds = TextUtils.join(", ", ints);
            DiagnosticLog.log(3, 0, "PLAYER", "onEvent change state, stop timer. Event IDs: ".concat(eventIds));
            // The timer and milestone tracking are halted before the state changes; the milestone
            // manager may be absent.
            controller.cancelPlaybackTimer();
            if (service.milestoneManager != null) {
                service.milestoneManager.stop();
            }
            controller.playerState = player.getCurrentMediaItem() == null ? PlaybackState.STATE_STOPPED : PlaybackState.STATE_PAUSED;
            service.updateNowPlayingMetadata(false);
            NautilusApp.instance.updateWidgets();
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        DiagnosticLog.logError(1302, error);
        // handleError runs with playerState already set to STATE_ERROR.
        controller.playerState = PlaybackState.STATE_ERROR;
        controller.handleError();
    }

    @Override
    public final void onPlayerErrorChanged(PlaybackException error) {
        // A cleared error (null) is not logged.
        if (error != null) {
            DiagnosticLog.logError(1301, error);
        }
    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        DiagnosticLog.log(3, 0, "PLAYER", "playback suppression changed; reason: " + playbackSuppressionReason + "; playerState: " + controller.playerState);
        int previousReason = this.suppressionReason;
        // Only the end of a transient focus loss while started triggers an adjustment. The seek is
        // skipped when the adjusted position already matches.
        if (playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE && previousReason == Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS && controller.playerState == PlaybackState.STATE_STARTED) {
            long position = controller.adjustForInterruption();
            long currentPosition = controller.player.getCurrentPosition();
            if (position != currentPosition) {
                controller.seekTo(position);
            }
        }
        // Saved only after the check, so the comparison above uses the previous reason.
        this.suppressionReason = playbackSuppressionReason;
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        DiagnosticLog.log(3, 0, "PLAYER", "onPositionDiscontinuity " + reason);
        // Only seeks clear refreshPending and refresh now-playing metadata here, so the next READY
        // skips its extra metadata update.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            controller.refreshPending = false;
            controller.libraryService.updateNowPlayingMetadata(false);
        }
    }

    @Override
    public final void onMediaItemTransition(MediaItem audioStream, int reason) {
        // Item transitions are only logged with their reason.
        controller.logPlayerEvent("onMediaItemTransition", reason);
    }
}
