package unnamed;

import android.os.BaseBundle;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Forwards player callbacks to the controller and its service, keeping the controller's playback
 * state, part index and notification in step with the player.
 */
public final class PlaybackListener implements PlayerListener {
    /**
     * Last suppression reason reported; compared on the next change to catch a return from 1 to 0,
     * then overwritten.
     */
    public int suppressionReason;
    public final NautilusMediaPlayer controller;

    public PlaybackListener(NautilusMediaPlayer controller) {
        this.controller = controller;
    }

    @Override
    public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        DiagnosticLog.log(3, 0, "PLAYER", "playbackParameters changed. playerSpeed: " + playbackParameters.speed);
        // The speed is read back from the player, not taken from the callback argument. A null
        // requestedSpeed never equals it, so it counts as a mismatch and turns offload off.
        Player player = (Player) controller.player;
        // Any failure here is only printed, so the listener keeps receiving callbacks.
        try {
            Float requestedSpeed = controller.requestedSpeed;
            float playerSpeed = player.getPlaybackParameters().speed;
            if (!Float.valueOf(playerSpeed).equals(requestedSpeed)) {
                DiagnosticLog.log(4, 0, "PLAYER", "speed mismatch detected. Disable audio offload. requestedSpeed: " + requestedSpeed + "; playerSpeed: " + player.getPlaybackParameters().speed);
                AudioParamsBuilder params = new AudioParamsBuilder();
                // Mode 0 is written to turn offload off; the check below reads mode 1 as enabled.
                params.audioOffloadMode = 0;
                controller.applyTrackParameters(player.getTrackSelectionParameters().buildUpon().setAudioOffloadPreferences(new AudioParams(params)).build());
                controller.setAudioOffloadEnabled(false);
                // Skips the verification log, which should only appear when the speeds agree.
                return;
            }
            float playerSpeed2 = player.getPlaybackParameters().speed;
            boolean enabled = player.getTrackSelectionParameters().audioOffloadPreferences.audioOffloadMode == 1;
            DiagnosticLog.log(2, 0, "PLAYER", "speed verified. requestedSpeed: " + requestedSpeed + "; playerSpeed: " + playerSpeed2 + "; audio offload enabled: " + enabled);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        NautilusMediaLibraryService utils = controller.service;
        Player player = (Player) controller.player;
        // States 2, 3 and 4 are buffering, ready and ended, as the log lines show; any other state
        // is only logged.
        if (playbackState != 2) {
            if (playbackState != 3) {
                if (playbackState != 4) {
                    DiagnosticLog.log(2, 0, "PLAYER", "PlayerState " + playbackState);
                    return;
                }
                DiagnosticLog.log(2, 0, "PLAYER", "PlayerState END");
                // An end with no current item does nothing.
                if (player.getCurrentMediaItem() != null) {
                    NautilusApp app = NautilusApp.instance;
                    String nextId = null;
                    BookSession openBook = app.openBook;
                    if (openBook != null && openBook.isMultiPart()) {
                        BookSession book = app.openBook;
                        ArrayList parts = book.parts;
                        // A next part exists only when partIndex is not the last one. With 3
                        // parts, partIndex 1 gives part 2's fileName; partIndex 2 leaves nextId
                        // null.
                        if (parts != null && book.partIndex < parts.size() - 1) {
                            nextId = ((PlaylistItem) parts.get(book.partIndex + 1)).fileName;
                        }
                    }
                    if (nextId == null) {
                        DiagnosticLog.log(3, 0, "PLAYER", "onCompletion end of title");
                        controller.stop();
                        // Playback is stopped first; the end-of-title task is posted so it runs
                        // after this callback returns.
                        app.handler.post(new EndOfTitleTask(controller, 5));
                        return;
                    }
                    BookSession currentBook = app.openBook;
                    // A null book is not treated as unplayable here.
                    if (currentBook != null && !currentBook.isPlayable()) {
                        DiagnosticLog.log(5, 0, "PLAYER", "onCompletion title not playable");
                        controller.handleError();
                        return;
                    }
                    DiagnosticLog.log(3, 0, "PLAYER", "onCompletion play next file");
                    // Both flags are set before playFile so the next READY starts playback by
                    // itself; the READY branch checks autoPlay.
                    app.autoPlay = true;
                    controller.playingNextPart = true;
                    utils.playFile(nextId, 0L, OpenSource.SHELL);
                    return;
                }
                return;
            }
            DiagnosticLog.log(2, 0, "PLAYER", "PlayerState READY. currentState: " + controller.state);
            NautilusApp app2 = NautilusApp.instance;
            ArrayList customActions = utils.customActions;
            utils.refreshCustomActions();
            UiHolder uiHolder = utils.mediaSession;
            if (uiHolder != null) {
                // Throws if the list is null. Each session field gets its own immutable copy.
                Checks.checkNotNull("layout must not be null", customActions);
                MusicLibrarySession session = uiHolder.sessionImpl;
                ImmutableList immutable = ImmutableList.copyOf(customActions);
                session.customLayout = immutable;
                session.themeManager.customLayout = immutable;
                session.dispatchToControllers(new LayoutBroadcast(immutable, 0));
            }
            UiHolder uiHolder2 = utils.mediaSession;
            if (uiHolder2 != null) {
                Checks.checkNotNull("media button preferences must not be null", customActions);
                MusicLibrarySession session = uiHolder2.sessionImpl;
                ImmutableList immutable2 = ImmutableList.copyOf(customActions);
                session.mediaButtonPreferences = immutable2;
                ThemeManager themeManager = session.themeManager;
                themeManager.mediaButtonPreferences = immutable2;
                themeManager.refresh();
                session.dispatchToControllers(new LayoutBroadcast(immutable2, 1));
            }
            SettingsSet settingsSet = Registry.defaultSet;
            // Starts from a copy of the default commands so the shared set is not changed. Null
            // entries are skipped and duplicates collapse.
            HashSet set = new HashSet<>(settingsSet.commands);
            int size = customActions.size();
            int index = 0;
            while (index < size) {
                Object item = customActions.get(index);
                index++;
                Entry entry = ((ItemWrapper) item).entry;
                if (entry != null) {
                    set.add(entry);
                }
            }
            UiHolder uiHolder3 = utils.mediaSession;
            if (uiHolder3 != null) {
                MusicLibrarySession session = uiHolder3.sessionImpl;
                ViewData notificationPreferences = session.notificationController();
                session.setAvailableCommands(notificationPreferences, new SettingsSet(set), NautilusMediaLibraryService.playerCommands());
            }
            MediaItem mediaItem = player.getCurrentMediaItem();
            MediaMetadata mediaMetadata;
            BaseBundle bundle;
            // Extras come from mediaMetadata, falling back to requestMetadata; bundle stays null
            // if neither has any.
            if (mediaItem == null || (mediaMetadata = mediaItem.mediaMetadata) == null || (bundle = mediaMetadata.extras) == null) {
                MediaItem fallbackItem = player.getCurrentMediaItem();
                bundle = null;
                if (fallbackItem != null) {
                    MediaItemProperties mediaFragment = fallbackItem.requestMetadata;
                    if (mediaFragment != null) {
                        bundle = mediaFragment.extras;
                    }
                }
            }
            String str = null;
            if (bundle != null) {
                str = bundle.getString("itemType");
            }
            // Only the first READY after preparing sets the item type, path and part index. A
            // later READY, for example after buffering, skips this.
            if (controller.state == PlaybackState.STATE_PREPARING) {
                DiagnosticLog.log(2, 0, "PLAYER", "set STATE_PREPARED");
                controller.state = PlaybackState.STATE_PREPARED;
                if (str != null) {
                    // Hash cases are confirmed with equals. All three types mark a positioned
                    // start; any other type leaves it unchanged.
                    switch (str.hashCode()) {
                        case -1881097171:
                            if (str.equals("RESUME")) {
                                controller.setPositionedStart(true);
                            }
                            break;
                        case -1506962122:
                            if (str.equals("BOOKMARK")) {
                                controller.setPositionedStart(true);
                            }
                            break;
                        case 1456998445:
                            if (str.equals("CHAPTER")) {
                                controller.setPositionedStart(true);
                            }
                            break;
                    }
                }
                String str3 = null;
                if (bundle != null) {
                    str3 = bundle.getString("path");
                }
                controller.currentPath = str3;
                BookSession openBook = app2.openBook;
                if (openBook != null) {
                    ArrayList parts = openBook.parts;
                    // Selects the first part whose fileName ends the path. With no match, the
                    // previous partIndex is kept.
                    if (str3 != null) {
                        int partIndex2 = 0;
                        while (partIndex2 < parts.size()) {
                            if (str3.endsWith(((PlaylistItem) parts.get(partIndex2)).fileName)) {
                                openBook.partIndex = partIndex2;
                                break;
                            }
                            partIndex2++;
                        }
                    }
                }
            }
            // A pending refresh adds one notification update before the unconditional one and is
            // then cleared.
            if (controller.refreshPending) {
                utils.updatePlaybackNotification();
                controller.refreshPending = false;
            }
            utils.updatePlaybackNotification();
            MediaItem currentItem = player.getCurrentMediaItem();
            Object streamSource = null;
            if (currentItem != null) {
                MediaLocation location = currentItem.localConfiguration;
                if (location != null) {
                    streamSource = location.uri;
                }
            }
            // A missing URI becomes the string "null", which is not counted as streaming.
            String streamUrl = String.valueOf(streamSource);
            boolean autoPlay = NautilusApp.instance.autoPlay;
            boolean playWhenReady = player.getPlayWhenReady();
            String diagnosticPartInfo = "";
            boolean streaming = StringPrefixKt.startsWith(streamUrl, "http", false);
            String currentBookFilePath = controller.currentPath;
            // Used only for the log. A path ending "Part03.mp3" yields "Part03". Any exception
            // from the lookup or substring leaves the text empty.
            try {
                if (currentBookFilePath != null && StringSearchKt.contains(currentBookFilePath, "Part")) {
                    int partNumberStart = StringSearchKt.indexOf(controller.currentPath, "Part", 0, 6);
                    int partNumberEnd = StringSearchKt.indexOf(controller.currentPath, ".mp3", 0, 6);
                    diagnosticPartInfo = controller.currentPath.substring(partNumberStart, partNumberEnd);
                }
            } catch (Throwable t) {
                // ignore
            }
            DiagnosticLog.log(3, 0, "PLAYER", "PlayerState READY. isStreaming: " + streaming + ", autoPlay: " + autoPlay + ", type: " + str + " playWhenReady: " + playWhenReady + " " + diagnosticPartInfo);
            // Starts when the player wants to play or autoPlay is set. Otherwise it starts only
            // for an open single-part book; with no book, or a multi-part one, it waits.
            if (player.getPlayWhenReady() || app2.autoPlay) {
                controller.startIfReady();
            } else {
                BookSession resumePoints = app2.openBook;
                if (resumePoints == null || resumePoints.isMultiPart()) {
                    return;
                }
                controller.startIfReady();
            }
            return;
        }
        DiagnosticLog.log(2, 0, "PLAYER", "PlayerState Buffering");
    }

    @Override
    public final void onEvents(Player player, Events events) {
        NautilusMediaLibraryService utils = controller.service;
        // Acts only when the player no longer wants to play while the controller still counts as
        // started. The event IDs are only logged.
        if (!player.getPlayWhenReady() && controller.state == PlaybackState.STATE_STARTED) {
            ArrayList ints = new ArrayList();
            int i = 0;
            int size = events.flags.flags.size();
            while (i < size) {
                int eventId = events.flags.get(i);
                ints.add(eventId);
                i++;
            }
            String eventIds = ListUtils.joinToString(ListUtils.toList(ints), null, null, null, null, 63);
            DiagnosticLog.log(3, 0, "PLAYER", "onEvent change state, stop timer. Event IDs: ".concat(eventIds));
            controller.cancelPlaybackTimer();
            utils.stopProgressUpdates();
            // With no current item the state becomes STOPPED; otherwise it becomes PAUSED.
            controller.state = player.getCurrentMediaItem() == null ? PlaybackState.STATE_STOPPED : PlaybackState.STATE_PAUSED;
            utils.updatePlaybackNotification();
            NautilusApp.instance.refreshState();
        }
    }

    @Override
    public final void onPlayerErrorReported(PlayerError error) {
        DiagnosticLog.logError(1302, error);
    }

    @Override
    public final void onPlayerErrorChanged(PlayerError error) {
        DiagnosticLog.logError(1301, error);
    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        DiagnosticLog.log(3, 0, "PLAYER", "playback suppression changed; reason: " + playbackSuppressionReason + "; playerState: " + controller.state);
        int i = this.suppressionReason;
        // Only the change from 1 back to 0 while started triggers an adjustment. The seek is
        // skipped when the adjusted position already matches.
        if (playbackSuppressionReason == 0 && i == 1 && controller.state == PlaybackState.STATE_STARTED) {
            long position = controller.adjustForInterruption();
            long currentPosition = ((Player) controller.player).getCurrentPosition();
            if (position != currentPosition) {
                controller.seekTo(position);
            }
        }
        // Stored on every call, whether or not an adjustment happened.
        this.suppressionReason = playbackSuppressionReason;
    }

    @Override
    public final void onPositionDiscontinuity(int reason, PositionInfo oldPosition, PositionInfo newPosition) {
        DiagnosticLog.log(3, 0, "PLAYER", "onPositionDiscontinuity " + reason);
        if (reason == 1) {
            // Clears a pending refresh and updates the notification now, so the next READY does
            // not repeat the update.
            controller.refreshPending = false;
            controller.service.updatePlaybackNotification();
        }
    }

    @Override
    public final void onMediaItemTransition(int itemIndex, MediaItem audioStream) {
        controller.logPlayerEvent("onMediaItemTransition", itemIndex);
    }
}
