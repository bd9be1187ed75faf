package unnamed;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;

/**
 * App work run later on a handler or executor; kind picks what it does:
 * 0 refresh the open book session (NautilusApp.refreshSession, bridge executor),
 * 1 load the current open book and prepare it for playback (a play request with no book in the
 *   player, bridge executor),
 * 2 stop playback (the title changed, or a background open failed while audio played),
 * 3 the web client's first load is done (after "environment:ready"),
 * 17 prepare a book in the media service at its start position (NautilusMediaLibraryService.prepareBook).
 */
public final class DelayedAction implements Runnable {
    public final int kind;
    public final NautilusApp app;
    public final OpenSource source;
    public final NautilusMediaLibraryService service;
    public final BookSession book;

    public DelayedAction(NautilusApp app, int kind) {
        this.kind = kind;
        this.app = app;
        this.source = null;
        this.service = null;
        this.book = null;
    }

    public DelayedAction(OpenSource source, NautilusMediaLibraryService service, BookSession book, int kind) {
        this.kind = kind;
        this.app = NautilusApp.instance;
        this.source = source;
        this.service = service;
        this.book = book;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // The current book is loaded again (it may have been opened offline); at start-up
                // the book saved by setCurrentOpenbook is opened.
                BookSession current = app.currentOpenbook;
                String openbookUrl = current != null ? current.openbookUrl : AppPrefs.loadOpenbookUrl(app);
                if (openbookUrl == null) {
                    return;
                }
                BookSession session = new BookSession(current != null ? current.url : null, openbookUrl);
                if (session.error != null) {
                    DiagnosticLog.log(4, 2032, "BIFOCAL-4690", "openbook not refreshed: " + session.error.describe());
                    return;
                }
                app.setCurrentOpenbook(session);
                return;
            }
            case 1: {
                BookSession current = app.currentOpenbook;
                if (current == null || !current.isPlayable()) {
                    new DelayedAction(app, 0).run();
                }
                NautilusMediaLibraryService mediaService = app.mediaService;
                if (mediaService != null) {
                    mediaService.prepareBook(app.currentOpenbook, OpenSource.RESUME);
                }
                return;
            }
            case 2: {
                NautilusMediaLibraryService mediaService = app.mediaService;
                if (mediaService != null) {
                    mediaService.handleStop();
                }
                return;
            }
            case 3:
                app.firstLoadDone = true;
                return;
            case 17: {
                // The start position is chosen as for a media session request (BridgeMessageTask
                // kind 13), then the part at that position is loaded into the player.
                final BookSession openBook = book;
                new BridgeMessageTask(openBook, source, service, new PositionCallback() {
                    @Override
                    public void onResult(StartPosition position) {
                        openBook.spineIndex = position.spineIndex;
                        service.handleSeek(openBook.spine.get(position.spineIndex).path, position.positionMs, source);
                    }
                }, 13).run();
                return;
            }
        }
    }
}
