/*
 * Answers the media library session for the service. Cheap requests such as the root, subscribing
 * and custom commands are answered at once with finished futures. Loading children and loading a
 * title to play return an unfinished SettableFuture: the first is handed to the service's
 * loadChildren, the second to a BridgeMessageTask on the service executor, and that code completes
 * it later. The service's customActions list is used both for the allowed commands and the button
 * layout, and the service's audioPlayer is what the custom commands change.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.session.CommandButton;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;
import com.brivavan.mobile.android.nautilus.data.TitleMetadata;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * The media library session's callback: browsing and search for Android Auto, loading a title to
 * play, the custom skip and speed buttons and media buttons.
 */
public final class SessionListener implements MediaLibraryService.MediaLibrarySession.Callback {
    public final NautilusMediaLibraryService service;

    public SessionListener(NautilusMediaLibraryService service) {
        this.service = service;
    }

    @Override
    public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
        // Each custom button's session command is added to the defaults so controllers may send
        // it; buttons with no session command are skipped. An action missing from this set is not
        // delivered to onCustomCommand.
        SessionCommands.Builder commands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon();
        for (CommandButton button : service.customActions) {
            if (button.sessionCommand != null) {
                commands.add(button.sessionCommand);
            }
        }
        // The same customActions list is the layout, so every button shown has its command
        // allowed.
        return new MediaSession.ConnectionResult.AcceptedResultBuilder(session)
            .setAvailableSessionCommands(commands.build())
            .setAvailablePlayerCommands(NautilusMediaLibraryService.buildSessionCommands())
            .setCustomLayout(service.customActions)
            .build();
    }

    @Override
    public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(MediaLibraryService.MediaLibrarySession session, MediaSession.ControllerInfo browser, MediaLibraryService.LibraryParams params) {
        // The root can only be browsed, not played; its children come from onGetChildren.
        MediaItem root = new MediaItem.Builder()
            .setMediaId(service.getRootId())
            .setMediaMetadata(new MediaMetadata.Builder().setIsBrowsable(true).setIsPlayable(false).build())
            .build();
        return Futures.immediateFuture(LibraryResult.ofItem(root, NautilusMediaLibraryService.buildRootHints()));
    }

    @Override
    public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(MediaLibraryService.MediaLibrarySession session, MediaSession.ControllerInfo browser, String parentId, int page, int pageSize, MediaLibraryService.LibraryParams params) {
        SettableFuture<LibraryResult<ImmutableList<MediaItem>>> future = SettableFuture.create();
        // Only the future is passed on, so parentId, page and pageSize do not change the list that
        // loadChildren puts in it.
        service.loadChildren(future);
        return future;
    }

    /** A browser (Android Auto) subscribes before it lists children: LibraryListener tells it of changes. */
    @Override
    public ListenableFuture<LibraryResult<Void>> onSubscribe(MediaLibraryService.MediaLibrarySession session, MediaSession.ControllerInfo browser, String parentId, MediaLibraryService.LibraryParams params) {
        // Every subscription is accepted with no further work.
        return Futures.immediateFuture(LibraryResult.ofVoid());
    }

    @Override
    public ListenableFuture<LibraryResult<Void>> onSearch(MediaLibraryService.MediaLibrarySession session, MediaSession.ControllerInfo browser, String query, MediaLibraryService.LibraryParams params) {
        // searchTitles runs here only to count the results; onGetSearchResult runs it again for
        // the items, with nothing kept in between.
        session.notifySearchResultChanged(browser, query, service.searchTitles(query, params).size(), params);
        return Futures.immediateFuture(LibraryResult.ofVoid());
    }

    @Override
    public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(MediaLibraryService.MediaLibrarySession session, MediaSession.ControllerInfo browser, String query, int page, int pageSize, MediaLibraryService.LibraryParams params) {
        ArrayList<MediaItem> items = new ArrayList<>();
        for (TitleMetadata title : service.searchTitles(query, params)) {
            items.add(service.toMediaItem(title));
        }
        // page and pageSize are not used: the whole result list comes back in one answer.
        return Futures.immediateFuture(LibraryResult.ofItemList(items, params));
    }

    /**
     * Loads the open book of the chosen title on the service executor, then answers with the items
     * and the saved position (BridgeMessageTask kind 15).
     */
    @Override
    public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(MediaSession session, MediaSession.ControllerInfo controller, List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        SettableFuture<MediaSession.MediaItemsWithStartPosition> future = SettableFuture.create();
        // Only the first item picks the title; an empty list throws IndexOutOfBoundsException
        // here.
        MediaItem item = mediaItems.get(0);
        // Extras that already carry "titleId" (the way SeekTask builds them) are used as they are;
        // any other item gets its extras from MediaIdParser reading the media id.
        Bundle extras = item.requestMetadata.extras != null && item.requestMetadata.extras.containsKey("titleId") ? item.requestMetadata.extras : MediaIdParser.parse(item.mediaId);
        // startIndex and startPositionMs are not passed on; the start position comes from the
        // task.
        service.executor.execute(new BridgeMessageTask(extras, service, future, mediaItems, 15));
        return future;
    }

    /**
     * Resumes the current title from its saved position (BridgeMessageTask kind 14).
     */
    @Override
    public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(MediaSession session, MediaSession.ControllerInfo controller) {
        SettableFuture<MediaSession.MediaItemsWithStartPosition> future = SettableFuture.create();
        TitleMetadata title = NautilusApp.instance.currentTitle;
        if (title == null) {
            // With no current title no task runs; the future is handed to notifyLoadError to be
            // completed.
            service.notifyLoadError(future, "MediaService no title to resume");
            return future;
        }
        // The media id joins the resume id and the title id, e.g. "resume" and "42" give
        // "resume|42".
        service.executor.execute(new BridgeMessageTask(title, service, future, service.getResumeId() + "|" + title.id, 14));
        return future;
    }

    @Override
    public ListenableFuture<SessionResult> onCustomCommand(MediaSession session, MediaSession.ControllerInfo controller, SessionCommand customCommand, Bundle args) {
        NautilusMediaPlayer player = service.audioPlayer;
        switch (customCommand.customAction) {
            case "nautilus.skip.back":
                player.seekBack();
                break;
            case "nautilus.skip.fwd":
                player.seekForward();
                break;
            case "nautilus.speed.down":
                // Speed never goes below 0.1: from 0.15 the step gives 0.05, and Math.max lifts it
                // to 0.1.
                player.requestedSpeed = Math.max(0.1f, player.requestedSpeed - 0.1f);
                player.adjustPlaybackSpeed(false);
                break;
            case "nautilus.speed.up":
                // No upper bound is applied here, so each press adds 0.1, e.g. 1.0, 1.1, 1.2.
                player.requestedSpeed = player.requestedSpeed + 0.1f;
                player.adjustPlaybackSpeed(false);
                break;
            default:
                // Unknown actions leave the player untouched and answer not supported.
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }
        return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
    }

    /**
     * Media buttons go to the service's own key handling, which seeks on next/previous.
     */
    @Override
    public boolean onMediaButtonEvent(MediaSession session, MediaSession.ControllerInfo controllerInfo, Intent intent) {
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (keyEvent == null) {
            // Returning false leaves the intent to the session's default media button handling.
            return false;
        }
        service.handleMediaKeyEvent(keyEvent);
        // Returning true marks the event handled, so the session's default handling does not also
        // run.
        return true;
    }
}
