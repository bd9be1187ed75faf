/*
 * Builds playable sources for a title's media items. createMediaSource reads the item's extras
 * (request extras first, then metadata extras, else whatever MediaIdParser reads from the media
 * id), finds the title and makes sure it has a loaded book session. It then dispatches on itemType
 * to createLocalSource, createResumeSource or createNavigationSource. Each of these builds display
 * metadata, a path and a start position, and passes them to createSourceFromPath. That method
 * resolves relative paths against the current book, prefers a downloaded file, refuses streaming
 * while offline and wraps a progressive source with the start position.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionError;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;
import com.brivavan.mobile.android.nautilus.data.TitleMetadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaSourceFactory implements MediaSource.Factory {

  /**
   * DRM providers are ignored; returning this keeps chained builder-style calls valid.
   */
  @Override
  public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
    return this;
  }

  /**
   * The supplied policy is dropped, so sources made here keep the progressive factory's default
   * load-error handling.
   */
  @Override
  public MediaSource.Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
    return this;
  }

  /**
   * Only C.CONTENT_TYPE_OTHER is claimed, which matches the progressive
   * (non-DASH/HLS/SmoothStreaming) sources built below.
   */
  @Override
  public int[] getSupportedTypes() {
    return new int[] {C.CONTENT_TYPE_OTHER};
  }

  /**
   * Turns a book-relative path or an http location into a source that starts at startLocation
   * milliseconds. A relative path needs the app's current open book, because its basePath is
   * prepended before the roster lookup.
   */
  public static ResumableMediaSource createSourceFromPath(
      String path, long startLocation, MediaMetadata mediaMetadata) throws PlaybackException {
    String partName = "";
    // The part name only feeds the log line. A path with "Part" but no ".mp3" makes indexOf return
    // -1 and substring throw, so partName stays empty.
    try {
      if (path.contains("Part")) {
        partName = path.substring(path.indexOf("Part"), path.indexOf(".mp3"));
      }
    } catch (Throwable e) {
      // no part name in the path
    }

    DiagnosticLog.log(2, 0, "MEDIA-SOURCE", "getDatasource " + partName);

    // Anything not starting with "http" counts as relative: with basePath "books/x/" and path
    // "Part02.mp3", the location becomes "books/x/Part02.mp3".
    String location = path;
    if (!path.startsWith("http")) {
      BookSession openBook = NautilusApp.instance.currentOpenbook;
      location = openBook.basePath + path;
    }

    // The full location is looked up in the roster. Only an entry in state 3 whose prepared file
    // exists replaces the location with that file's absolute path.
    Pair<Roster, RosterEntry> fileEntryPair = NautilusApp.instance.clientState.findValidRosterPair(location);
    if (fileEntryPair != null
        && fileEntryPair.second != null
        && fileEntryPair.second.getState() == 3) {
      RosterEntry entry = fileEntryPair.second;
      entry.prepare();
      File file = entry.file;

      if (file.exists()) {
        location = file.getAbsolutePath();
      }
    }


    // This check comes after the roster swap, so a downloaded file still plays offline; only a
    // location that still starts with "http" needs a connection.
    if (location.startsWith("http")
            && !NautilusApp.instance.isConnected()) {
      DiagnosticLog.log(
              5, 0, "MEDIA-SOURCE", "Unable to play streaming title; connection unavailable.");
      throw new PlaybackException("unable to stream title", null, 0);
    }


    // Locations ending in ".1" are read from the roster entry's file through FileDataSource, which
    // reads local files only, so this branch depends on the roster pair found above.
    if(location.endsWith(".1")) {

      DiagnosticLog.log(2, 0, "MEDIA-SOURCE", "datasource downloaded" );

      RosterEntry entry = fileEntryPair.second;
      entry.prepare();
      Uri uriFromFile = Uri.fromFile(entry.file);
      MediaItem otherMediaItem = new MediaItem.Builder().setUri(uriFromFile).setMediaMetadata(mediaMetadata).build();


      // The downloaded entry's file is read with a plain file reader.
      FileDataSource.Factory dataSourceFactory = new FileDataSource.Factory();

      ProgressiveMediaSource.Factory progressiveFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
      ProgressiveMediaSource localMediaSource = progressiveFactory.createMediaSource(otherMediaItem);
      ResumableMediaSource res = new ResumableMediaSource(localMediaSource, startLocation);

      return res;
    } else {

      Uri enclosureUri = null;

      //test if it is downloaded
      if (fileEntryPair != null) {
        RosterEntry entry = fileEntryPair.second;
        if (entry != null && entry.prepare()) {
          entry.prepare();
          File file = entry.file;
          enclosureUri = Uri.fromFile(file);
        }
      }

      if (enclosureUri == null) {
        enclosureUri = Uri.parse(location);
      }

      DiagnosticLog.log(3, 0, "MEDIA-SOURCE", "datasource " + enclosureUri.getScheme() );

      MediaItem otherMediaItem = new MediaItem.Builder().setUri(enclosureUri).setMediaMetadata(mediaMetadata).build();


      // Sources other than ".1" files are read through the default data source instead of the entry.
      DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(NautilusApp.instance);

      ProgressiveMediaSource.Factory progressiveFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
      ProgressiveMediaSource localMediaSource = progressiveFactory.createMediaSource(otherMediaItem);
      ResumableMediaSource res = new ResumableMediaSource(localMediaSource, startLocation);

      return res;
    }

  }

  /**
   * Serves SHELL and BIFOCAL items: path and start position come straight from the extras keys
   * "path" and "position". With no extras, the path is empty and playback starts at 0. The chosen
   * bundle is also attached to the new metadata.
   */
  public static ResumableMediaSource createLocalSource(TitleMetadata titleMetadata, MediaItem mediaItem)
      throws PlaybackException {
    Bundle mediaItemEventData = (mediaItem.requestMetadata.extras != null) ? mediaItem.requestMetadata.extras : mediaItem.mediaMetadata.extras;

    MediaMetadata mediaMetadata = new MediaMetadata.Builder()
        .setTitle(titleMetadata.title)
        .setExtras(mediaItemEventData)
        .setArtworkUri(Uri.parse(titleMetadata.cover))
        .build();

    String path = "";
    long startPositionMillis = 0L;

    if (mediaItemEventData != null) {
      path = mediaItemEventData.getString("path", "");
      startPositionMillis = mediaItemEventData.getLong("position", 0);
    }

    return createSourceFromPath(path, startPositionMillis, mediaMetadata);
  }

  /**
   * Starts from the saved local bookmark when its spineIndex lies inside the spine, else from
   * spine entry 0 at 0 ms; for example, spineIndex 5 in a 3-entry spine is ignored. Every
   * Throwable, including the offline PlaybackException, is logged and rethrown with code 5001.
   */
  public static ResumableMediaSource createResumeSource(
      TitleMetadata titleMetadata, MediaItem mediaItem, String itemType)
      throws PlaybackException {
    try {
      DiagnosticLog.log(
          2,
          0,
          "MEDIA-SOURCE",
          "getResumeTitleDatasource");
      int spineIndex = 0;

      PossessionPosition local = titleMetadata.auxiliaryData.getLocalBookmark();
      if (local != null) {
        DiagnosticLog.log(
            3,
            0,
            "MEDIA-SOURCE",
            "prepare local position" + " spineIndex: " + local.spineIndex + " pos: " + local.offset);
      }

      long positionMillis = 0;

      if (local != null
          && (local.spineIndex < titleMetadata.auxiliaryData.spine.size())) {
        spineIndex = local.spineIndex;
        positionMillis = local.offset;
      }

      DiagnosticLog.log(
          3,
          0,
          "MEDIA-SOURCE",
          "resume position"
              + " spineIndex: "
              + spineIndex
              + " pos: "
              + positionMillis);

      // When request extras exist, that same bundle is modified in place. Its "path" is the
      // spine-relative path, while the source path below adds the book's basePath.
      Bundle mediaItemEventData = (mediaItem.requestMetadata.extras != null) ? mediaItem.requestMetadata.extras : new Bundle();

      mediaItemEventData.putString("itemType", itemType);
      mediaItemEventData.putString(
          "path", titleMetadata.auxiliaryData.spine.get(spineIndex).path);

      MediaMetadata mediaMetadata = new MediaMetadata.Builder()
          .setTitle(titleMetadata.title)
          .setExtras(mediaItemEventData)
          .setArtworkUri(Uri.parse(titleMetadata.cover))
          .build();

      String path = titleMetadata.auxiliaryData.basePath + titleMetadata.auxiliaryData.spine.get(spineIndex).path;

      return MediaSourceFactory.createSourceFromPath(path, positionMillis, mediaMetadata);
    } catch (Throwable ex) {
      DiagnosticLog.logError(0, ex);
      throw new PlaybackException("error creating datasource", ex, 5001);
    }
  }

  /**
   * CHAPTER uses the book's chapter list directly, while BOOKMARK rebuilds marks from the stored
   * "possession:marks" record. navIndex then picks one entry; an index past the end throws, and
   * createMediaSource's catch handles it.
   */
  public static ResumableMediaSource createNavigationSource(
      TitleMetadata titleMetadata, OpenSource itemType, int navIndex) throws PlaybackException {

    BookSession openBook = titleMetadata.auxiliaryData;
    List<ChapterMark> marks;

    if(itemType == OpenSource.BOOKMARK) {
      marks = new ArrayList<>();
      try {
        // Only the first stored record is read. Each audiomark supplies a spine index and a
        // millisecond offset within that spine entry, and its path is taken from the spine.
        List<StorageEntry> records = openBook.app.bankStore.query(openBook.storageKey, "possession:marks");
        if (records != null && records.size() > 0) {
          JSONArray audiomarks =
              new JSONObject(records.get(0).values.get("possession:marks"))
                  .optJSONArray("audiomarks");
          for (int i = 0; i < audiomarks.length(); i++) {
            JSONObject mark = audiomarks.getJSONObject(i);
            ChapterMark bookmark = new ChapterMark();
            bookmark.positionMillis = 0L;
            bookmark.spineIndex = mark.getInt("spinePosition");
            bookmark.positionMillis = mark.getLong("componentMilliseconds");
            bookmark.path = openBook.spine.get(bookmark.spineIndex).path;
            mark.getDouble("percentageOfBook");
            if (!mark.isNull("note")) {
              mark.optString("note");
            }
            // name the bookmark after the chapter it falls in
            int chapterIndex = openBook.chapterIndexAt(bookmark.spineIndex, bookmark.positionMillis);
            // A negative chapter index, meaning no chapter was found for the position, gives the
            // generic title "Bookmark".
            if (chapterIndex > -1) {
              bookmark.title = openBook.chapters.get(chapterIndex).title;
            } else {
              bookmark.title = "Bookmark";
            }
            marks.add(bookmark);
          }
        }
      } catch (Throwable ex) {
        // A parse or lookup failure is only logged and keeps the marks collected so far, so
        // navIndex then indexes a possibly shorter list.
        DiagnosticLog.logError(2019, ex);
      }
      // navIndex counts positions in MarkComparator(5) order, not in stored order.
      Collections.sort(marks, new MarkComparator(5));
    } else {
      marks = openBook.chapters;
    }

    ChapterMark chapterMark = marks.get(navIndex);

    String path = titleMetadata.auxiliaryData.basePath + chapterMark.path;
    long startPositionMillis = chapterMark.positionMillis;

    // This is a fresh bundle, so unlike the other builders, request extras are not carried into
    // the metadata.
    Bundle mediaItemEventData = new Bundle();
    mediaItemEventData.putString(
        "itemType", itemType.name());
    mediaItemEventData.putString("path", chapterMark.path);

    MediaMetadata mediaMetadata = new MediaMetadata.Builder()
        .setTitle(titleMetadata.title)
        .setSubtitle(chapterMark.title)
        .setExtras(mediaItemEventData)
        .setArtworkUri(Uri.parse(titleMetadata.cover))
        .build();

    return MediaSourceFactory.createSourceFromPath(path, startPositionMillis, mediaMetadata);
  }

  /**
   * Attaches a book session to titleMetadata: the app's current book if it matches, else a new
   * session built from openbookUri. It then polls every 20 ms for up to 2000 ms until
   * auxiliaryData and its manifest are non-null, which blocks the calling thread. Errors are only
   * logged, so callers check auxiliaryData themselves.
   */
  public static void resolveOpenBook(TitleMetadata titleMetadata) {
    String uri = titleMetadata.openbookUri;
    try {
      BookSession currentBook = NautilusApp.instance.currentOpenbook;

      if (currentBook != null) {
        String title = titleMetadata.title;

        //check if title is there

        boolean matchingBook;

        // A match is any of: the uri under the current base path, either title being a
        // case-insensitive prefix of the other, or, for a title without an openbook uri, the first
        // contributor's name equal to the creator ignoring case. For example, "the hobbit"
        // matches "The Hobbit: Illustrated".
        if (uri != null && uri.startsWith(currentBook.basePath)) {
          matchingBook = true;
        } else if (currentBook.title != null
            && currentBook.title.regionMatches(true, 0, title, 0, title.length())) {
          matchingBook = true;
        } else if (currentBook.title != null
            && title.regionMatches(true, 0, currentBook.title, 0, currentBook.title.length())) {
          matchingBook = true;
        } else {
          String creator = null;

          try {
            if (currentBook.contributors != null && currentBook.contributors.size() > 0) {
              if (currentBook.contributors.get(0).name != null) {
                creator = currentBook.contributors.get(0).name;
              }
            }
          } catch (Throwable exx) {
            creator = null;
          }

          // The creator test applies only when the title has no openbook uri; a failure while
          // reading contributors counts as having no creator.
          matchingBook = uri == null && creator != null && creator.equalsIgnoreCase(titleMetadata.creator);
        }

        if (matchingBook) {
          titleMetadata.auxiliaryData = NautilusApp.instance.currentOpenbook;
          return;
        }
      }

      // Reached when there is no current book or no match. If construction fails, auxiliaryData is
      // left as it was, and the wait below may run the full two seconds.
      if (uri != null) {
        try {
          titleMetadata.auxiliaryData = new BookSession(null, uri);
        } catch (Throwable ex) {
          DiagnosticLog.logError(2032, ex);
        }
      }

      long timeStarted = System.currentTimeMillis();
      long timeInterval = 2000;

      // wait briefly for the manifest to load
      while ((titleMetadata.auxiliaryData == null
          || titleMetadata.auxiliaryData.manifest == null)
          && (System.currentTimeMillis() < (timeStarted + timeInterval))) {
        Thread.sleep(20);
      }
    } catch (Throwable ex) {
      DiagnosticLog.logError(0, ex);
    }
  }

  /**
   * Either returns a source or throws IllegalStateException. Every Throwable inside is caught,
   * logged and reported to the user, and the null source left behind then triggers the throw.
   */
  @Override
  public final MediaSource createMediaSource(MediaItem mediaItem) {
    ResumableMediaSource mediaSource = null;

    try {
      Bundle eventData = (mediaItem.requestMetadata.extras != null) ? mediaItem.requestMetadata.extras : mediaItem.mediaMetadata.extras;

      // Extras that lack itemType are treated like missing ones, and the whole bundle is replaced
      // by what MediaIdParser reads from the media id.
      if (eventData == null
          || eventData.isEmpty()
          || eventData.getString("itemType") == null) {
        eventData = MediaIdParser.parse(mediaItem.mediaId);
      }

      String titleId = eventData.getString("titleId");

      if (titleId == null) {
        throw new PlaybackException("titleId not found", null, 1000);
      }

      // An unknown titleId falls back to the current title instead of failing.
      TitleMetadata titleMetadata = NautilusApp.instance.findTitle(titleId);

      if (titleMetadata == null) {
        //get current title
        titleMetadata = NautilusApp.instance.currentTitle;
      }

      // A session without a manifest is resolved again, which can block for up to two seconds.
      if (titleMetadata.auxiliaryData == null || titleMetadata.auxiliaryData.manifest == null) {
        resolveOpenBook(titleMetadata);
      }

      BookSession openBook = titleMetadata.auxiliaryData;

      if (openBook == null) {
        throw new PlaybackException("openbook not found", null, 1000);
      } else if (!openBook.isPlayable()) {
        throw new PlaybackException("openbook not playable.", null, 1000);
      }

      // The title becomes current and the player is marked preparing before the source exists; if
      // building fails, the catch below stops the service.
      NautilusApp.instance.setCurrentTitle(titleMetadata);

      NautilusMediaPlayer audioPlayer =
          NautilusApp.instance.mediaService.getAudioPlayer();
      audioPlayer.playerState = PlaybackState.STATE_PREPARING;

      String itemType = eventData.getString("itemType");

      // Every itemType other than SHELL and BIFOCAL, including null, triggers a client bridge
      // refresh.
      if (!Objects.equals(itemType, "SHELL") && !Objects.equals(itemType, "BIFOCAL")) {
        NautilusApp.instance.clientBridge.refresh();
      }

      DiagnosticLog.log(
          2, 0, "MEDIA-SOURCE", "createMediaSource ItemType: " + itemType);

      // Bundle.getInt yields 0 when navIndex is absent, so the navigation types default to the
      // first entry.
      int navIndex = eventData.getInt("navIndex");

    // A null or unrecognised itemType leaves mediaSource null and ends in the
    // IllegalStateException below.
    if (itemType != null) {
      switch (itemType) {
        case "SHELL":
        case "BIFOCAL":
          mediaSource = createLocalSource(titleMetadata, mediaItem);
          break;
        case "PREPARE":
        case "RESUME":
          mediaSource = createResumeSource(titleMetadata, mediaItem, itemType);
          break;
        case "CHAPTER":
          mediaSource =
              MediaSourceFactory.createNavigationSource(titleMetadata, OpenSource.CHAPTER,navIndex);
          break;
        case "BOOKMARK":
          mediaSource =
              MediaSourceFactory.createNavigationSource(titleMetadata, OpenSource.BOOKMARK,navIndex);
          break;
        default:
          break;
      }
    }

    } catch (Throwable ex) {
      // Whatever the cause, playback stops and the offline error string is sent to any session and
      // shown as a long toast; the details go only to the log.
      NautilusMediaLibraryService service = NautilusApp.instance.mediaService;
      service.handleStop();
      final String message = service.getString(R.string.auto_audio_error_offline);
      MediaSession mediaSession = service.mediaSession;
      if (mediaSession != null) {
        SessionError error = new SessionError(SessionError.ERROR_UNKNOWN, message, Bundle.EMPTY);
        mediaSession.sendError(error);
      }
      Toast.makeText(service.getNautilusApp(), message, Toast.LENGTH_LONG).show();

      DiagnosticLog.logError(0, ex);
    }

    if (mediaSource == null) {
      throw new IllegalStateException(new PlaybackException("error creating mediasource", null, 5001));
    }

    return mediaSource;
  }
}
