package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Pair;
import android.widget.Toast;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;
import com.brivavan.mobile.android.nautilus.data.TitleMetadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaSourceFactory implements SourceFactory {

  /**
   * Resolves a spine path to a playable source. Relative paths get the open book's base path, and
   * a finished download replaces the address with its local file. Streaming needs a connection.
   * startLocation is handed to ResumableMediaSource unchanged.
   */
  public static ResumableMediaSource createSourceFromPath(
      String path, long startLocation, MediaMetadata mediaMetadata) throws PlayerError {
    String tmp = "";
    // The part name only feeds the log line. A path with "Part" but no ".mp3" makes indexOf return
    // -1 and substring throw, so tmp stays empty.
    try {
      if (path.contains("Part")) {
        tmp = path.substring(path.indexOf("Part"), path.indexOf(".mp3"));
      }
    } catch (Throwable exx) {
      // no part name in the path
    }

    DiagnosticLog.log(2, 0, "MEDIA-SOURCE", "getDatasource " + tmp);

    String location = path;
    // Anything not starting with "http" is taken as relative to the current open book, so that
    // book must be set before this runs.
    if (!path.startsWith("http")) {
      BookSession openBook = NautilusApp.instance.currentOpenbook;
      location = openBook.basePath + path;
    }

    Pair<String, DownloadEntry> fileEntryPair = NautilusApp.instance.client.findEntry(location);
    // Only an entry in state 3 whose file exists on disk swaps the address to that file; otherwise
    // the original location is kept.
    if (fileEntryPair != null
        && fileEntryPair.second != null
        && fileEntryPair.second.getState() == 3) {
      DownloadEntry entry = fileEntryPair.second;
      entry.prepare();
      File file = entry.file;

      if (file.exists()) {
        location = file.getAbsolutePath();
      }
    }


    // This runs after the download lookup, so a local file plays offline. An http address with no
    // connection fails with code 0.
    if (location.startsWith("http")
            && !NautilusApp.instance.isConnected()) {
      DiagnosticLog.log(
              5, 0, "MEDIA-SOURCE", "Unable to play streaming title; connection unavailable.");
      throw new PlayerError(0, "unable to stream title");
    }


    // Files ending in ".1" are read through the download entry itself, so this branch expects the
    // lookup above to have returned an entry.
    if(location.endsWith(".1")) {

      DiagnosticLog.log(2, 0, "MEDIA-SOURCE", "datasource downloaded" );

      ClippingConfigurationBuilder clippingBuilder = new ClippingConfigurationBuilder();
      DrmConfigurationBuilder drmBuilder = new DrmConfigurationBuilder();
      List streamKeys = Collections.EMPTY_LIST;
      ImmutableSequence subtitleConfigurations = ImmutableList.EMPTY;
      StreamKeys streamKeys2 = StreamKeys.EMPTY;
      LiveConfigurationBuilder liveBuilder = new LiveConfigurationBuilder();
      MediaItemProperties properties = MediaItemProperties.DEFAULT;

      DownloadEntry entry = fileEntryPair.second;
      entry.prepare();
      Uri uriFromFile = Uri.fromFile(entry.file);
      LocalConfiguration localConfiguration = null;
      // The builder is fresh, so licenseUri is null and the check passes, and no DRM configuration
      // is attached.
      Checks.checkArgument(drmBuilder.licenseUri == null || drmBuilder.uuid != null);
      if (uriFromFile != null) {
        // The last argument equals Long.MIN_VALUE + 1.
        localConfiguration =
            new LocalConfiguration(
                uriFromFile,
                null,
                drmBuilder.uuid != null ? new DrmConfiguration(drmBuilder) : null,
                null,
                streamKeys,
                null, streamKeys2,
                -9223372036854775807L);
      }

      MediaItem otherMediaItem =
          new MediaItem(
              "",
              new ClippingConfiguration(clippingBuilder),
              localConfiguration,
              new LiveConfiguration(liveBuilder),
              mediaMetadata, properties);


      // Bytes come from the entry through EntryDataSourceFactory rather than from a plain file or
      // network reader.
      EntryDataSourceFactory dataSourceFactory = new EntryDataSourceFactory(entry);

      ProgressiveFactory progressiveFactory = new ProgressiveFactory(dataSourceFactory);
      ProgressiveSource localMediaSource = progressiveFactory.createMediaSource(otherMediaItem);
      ResumableMediaSource res = new ResumableMediaSource(localMediaSource, startLocation);

      return res;
    } else {

      Uri enclosureUri = null;

      //test if it is downloaded
      if (fileEntryPair != null) {
        DownloadEntry entry = fileEntryPair.second;
        // When prepare() succeeds, the entry's file is used even if its state isn't 3. With no
        // entry, or prepare() returning false, the location is parsed as a URI below.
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

      ClippingConfigurationBuilder clippingBuilder = new ClippingConfigurationBuilder();
      DrmConfigurationBuilder drmBuilder = new DrmConfigurationBuilder();
      List streamKeys = Collections.EMPTY_LIST;
      ImmutableSequence subtitleConfigurations = ImmutableList.EMPTY;
      StreamKeys streamKeys2 = StreamKeys.EMPTY;
      LiveConfigurationBuilder liveBuilder = new LiveConfigurationBuilder();
      MediaItemProperties properties = MediaItemProperties.DEFAULT;

      LocalConfiguration localConfiguration = null;
      Checks.checkArgument(drmBuilder.licenseUri == null || drmBuilder.uuid != null);
      if (enclosureUri != null) {
        localConfiguration =
            new LocalConfiguration(
                enclosureUri,
                null,
                drmBuilder.uuid != null ? new DrmConfiguration(drmBuilder) : null,
                null,
                streamKeys,
                null, streamKeys2,
                -9223372036854775807L);
      }

      MediaItem otherMediaItem =
          new MediaItem(
              "",
              new ClippingConfiguration(clippingBuilder),
              localConfiguration,
              new LiveConfiguration(liveBuilder),
              mediaMetadata, properties);


      // Sources other than ".1" files are read through MediaPlayerHolder instead of the entry.
      MediaPlayerHolder dataSourceFactory = new MediaPlayerHolder(NautilusApp.instance, 28);

      ProgressiveFactory progressiveFactory = new ProgressiveFactory(dataSourceFactory);
      ProgressiveSource localMediaSource = progressiveFactory.createMediaSource(otherMediaItem);
      ResumableMediaSource res = new ResumableMediaSource(localMediaSource, startLocation);

      return res;
    }

  }

  /**
   * Plays the path and position carried in the item's extras, preferring the properties extras
   * over the metadata extras. Missing extras give an empty path and a start at 0.
   */
  public static ResumableMediaSource createLocalSource(TitleMetadata titleMetadata, MediaItem mediaItem)
      throws PlayerError {
    Bundle mediaItemEventData = (mediaItem.properties.extras != null) ? mediaItem.properties.extras : mediaItem.mediaMetadata.extras;

    MediaMetadataBuilder builder = new MediaMetadataBuilder();
    builder.title = titleMetadata.title;
    builder.extras = mediaItemEventData;
    builder.artworkData = ImageUtils.toBytes(titleMetadata.cover);
    MediaMetadata mediaMetadata = new MediaMetadata(builder);

    String path = "";
    long startPositionMillis = 0L;

    if (mediaItemEventData != null) {
      path = mediaItemEventData.getString("path", "");
      startPositionMillis = mediaItemEventData.getLong("position", 0);
    }

    return createSourceFromPath(path, startPositionMillis, mediaMetadata);
  }

  /**
   * Starts at the saved position when its spine index is inside the spine, otherwise at 0 ms of
   * spine item 0. Any failure, including a PlayerError from below, is logged and rethrown as
   * PlayerError 5001.
   */
  public static ResumableMediaSource createResumeSource(
      TitleMetadata titleMetadata, MediaItem mediaItem, String itemType)
      throws PlayerError {
    try {
      DiagnosticLog.log(
          2,
          0,
          "MEDIA-SOURCE",
          "getResumeTitleDatasource");
      int spineIndex = 0;

      PlaybackPosition local = titleMetadata.auxiliaryData.currentPosition();
      if (local != null) {
        DiagnosticLog.log(
            3,
            0,
            "MEDIA-SOURCE",
            "prepare local position" + " spineIndex: " + local.spineIndex + " pos: " + local.positionMillis);
      }

      long positionMillis = 0;

      // An index equal to or past the spine size falls back to the start. For example, index 7
      // with 5 spine items starts item 0 at 0 ms.
      if (local != null
          && (local.spineIndex < titleMetadata.auxiliaryData.spine.size())) {
        spineIndex = local.spineIndex;
        positionMillis = local.positionMillis;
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

      // When present, the item's own extras bundle is written into, so itemType and path also
      // change on the caller's MediaItem.
      Bundle mediaItemEventData = (mediaItem.properties.extras != null) ? mediaItem.properties.extras : new Bundle();

      mediaItemEventData.putString("itemType", itemType);
      // The extras keep the spine path without basePath; basePath is prefixed only on the path
      // passed on.
      mediaItemEventData.putString(
          "path", titleMetadata.auxiliaryData.spine.get(spineIndex).path);

      MediaMetadataBuilder builder = new MediaMetadataBuilder();
      builder.title = titleMetadata.title;
      builder.extras = mediaItemEventData;
      builder.artworkData = ImageUtils.toBytes(titleMetadata.cover);
      MediaMetadata mediaMetadata = new MediaMetadata(builder);

      String path = titleMetadata.auxiliaryData.basePath + titleMetadata.auxiliaryData.spine.get(spineIndex).path;

      return MediaSourceFactory.createSourceFromPath(path, positionMillis, mediaMetadata);
    } catch (Throwable ex) {
      DiagnosticLog.logError(0, ex);
      throw new PlayerError(5001, "error creating datasource");
    }
  }

  /**
   * Builds a source for entry navIndex of either the sorted bookmark list or the chapter list. An
   * index out of range throws IndexOutOfBoundsException, which reaches the caller.
   */
  public static ResumableMediaSource createNavigationSource(
      TitleMetadata titleMetadata, OpenSource itemType, int navIndex) throws PlayerError {

    BookSession openBook = titleMetadata.auxiliaryData;
    List<ChapterMark> marks;

    if(itemType == OpenSource.BOOKMARK) {
      marks = new ArrayList<>();
      try {
        // Bookmarks come from the "audiomarks" array in the first stored record's
        // "possession:marks" JSON.
        List<StoredRecord> records = openBook.app.database.query(openBook.storageKey, "possession:marks");
        if (records != null && records.size() > 0) {
          JSONArray audiomarks =
              new JSONObject((String) records.get(0).values.get("possession:marks"))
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
            if (chapterIndex > -1) {
              bookmark.title = openBook.chapters.get(chapterIndex).title;
            } else {
              bookmark.title = "Bookmark";
            }
            marks.add(bookmark);
          }
        }
      } catch (Throwable ex) {
        // A failure while reading keeps the marks parsed before it. A missing "audiomarks" array
        // also ends up here, leaving the list empty.
        DiagnosticLog.logError(2019, ex);
      }
      // Sorting happens before indexing, so navIndex counts positions in MarkComparator order, not
      // storage order.
      Collections.sort(marks, new MarkComparator(5));
    } else {
      marks = openBook.chapters;
    }

    ChapterMark chapterMark = marks.get(navIndex);

    String path = titleMetadata.auxiliaryData.basePath + chapterMark.path;
    long startPositionMillis = chapterMark.positionMillis;

    Bundle mediaItemEventData = new Bundle();
    mediaItemEventData.putString(
        "itemType", itemType.name());
    mediaItemEventData.putString("path", chapterMark.path);

    MediaMetadataBuilder builder = new MediaMetadataBuilder();
    builder.title = titleMetadata.title;
    builder.subtitle = chapterMark.title;
    builder.extras = mediaItemEventData;
    builder.artworkData = ImageUtils.toBytes(titleMetadata.cover);
    MediaMetadata mediaMetadata = new MediaMetadata(builder);

    return MediaSourceFactory.createSourceFromPath(path, startPositionMillis, mediaMetadata);
  }

  /**
   * Attaches a BookSession to titleMetadata: the current open book if it matches, otherwise one
   * built from openbookUri. Errors are only logged, so callers must check auxiliaryData
   * themselves.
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
        // case-insensitive prefix of the other, or the first contributor's name equal to the
        // creator ignoring case. For example, "the hobbit" matches "The Hobbit: Illustrated".
        if (uri != null && uri.startsWith(currentBook.basePath)) {
          matchingBook = true;
        } else if (currentBook.title != null
            && currentBook.title.regionMatches(true, 0, title, 0, title.length())) {
          matchingBook = true;
        } else if (title.regionMatches(true, 0, currentBook.title, 0, currentBook.title.length())) {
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

          matchingBook = creator != null && creator.equalsIgnoreCase(titleMetadata.creator);
        }

        if (matchingBook) {
          titleMetadata.auxiliaryData = NautilusApp.instance.currentOpenbook;
          return;
        }
      }

      if (uri != null) {
        try {
          titleMetadata.auxiliaryData = new BookSession(null, uri);
        } catch (Throwable ex) {
          DiagnosticLog.logError(2032, ex);
        }
      }

      // Blocks the calling thread, polling every 20 ms for up to 2000 ms (about 100 checks) until
      // a manifest appears. On timeout it returns without one.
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
   * Chooses a source by the item's "itemType". Any failure stops playback and reports the offline
   * message to controllers and as a toast. It then surfaces as PlayerError 5001, as does an
   * unknown itemType.
   */
  @Override
  public final MediaSource createMediaSource(MediaItem mediaItem) {
    ResumableMediaSource mediaSource = null;

    try {
      Bundle eventData = (mediaItem.properties.extras != null) ? mediaItem.properties.extras : mediaItem.mediaMetadata.extras;

      // Extras lacking an itemType are replaced as a whole by what MediaIdParser reads from the
      // mediaId.
      if (eventData == null
          || eventData.isEmpty()
          || eventData.getString("itemType") == null) {
        eventData = MediaIdParser.parse(mediaItem.mediaId);
      }

      String titleId = eventData.getString("titleId");

      if (titleId == null) {
        throw new PlayerError(1000, "titleId not found");
      }

      TitleMetadata titleMetadata = NautilusApp.instance.findTitle(titleId);

      // An unknown titleId falls back to the current title.
      if (titleMetadata == null) {
        //get current title
        titleMetadata = NautilusApp.instance.currentTitle;
      }

      if (titleMetadata.auxiliaryData == null || titleMetadata.auxiliaryData.manifest == null) {
        resolveOpenBook(titleMetadata);
      }

      BookSession openBook = titleMetadata.auxiliaryData;

      if (openBook == null) {
        throw new PlayerError(1000, "openbook not found");
      } else if (!openBook.isPlayable()) {
        throw new PlayerError(1000, "openbook not playable.");
      }

      // The current title and the PREPARING state are set before the source is built, so they stay
      // set if building then fails.
      NautilusApp.instance.setCurrentTitle(titleMetadata);

      AudioPlayer audioPlayer =
          NautilusApp.instance.mediaLibraryService.getAudioPlayer();
      audioPlayer.playerState = PlaybackState.STATE_PREPARING;

      String itemType = eventData.getString("itemType");

      // SHELL and BIFOCAL items play from their own extras and skip the roster refresh.
      if (!Utils.equals(itemType, "SHELL") && !Utils.equals(itemType, "BIFOCAL")) {
        NautilusApp.instance.rosterManager.refresh();
      }

      DiagnosticLog.log(
          2, 0, "MEDIA-SOURCE", "createMediaSource ItemType: " + itemType);

      // Bundle.getInt returns 0 when "navIndex" is absent, so a navigation item without it opens
      // entry 0.
      int navIndex = eventData.getInt("navIndex");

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
      NautilusMediaLibraryService service = NautilusApp.instance.mediaLibraryService;
      service.handleStop();
      final String FEEDBACK = service.getString(R.string.auto_audio_error_offline);
      MediaSession mediaSession = service.mediaSession;
      if (mediaSession != null) {
        SessionError error = new SessionError(FEEDBACK, -1, Bundle.EMPTY);
        MediaSessionImpl impl = mediaSession.impl;
        LegacySessionStub legacyStub = impl.legacyStub;
        ImmutableList controllers = impl.sessionStub.connectedControllersManager.getConnectedControllers();
        for (int i = 0; i < controllers.size(); i++) {
          ControllerInfo controller = (ControllerInfo) controllers.get(i);
          boolean systemController = impl.isSystemController(controller);
          int controllerVersion = controller.controllerVersion;
          // Only non-system controllers with version 0 or interface version 4 and up are told.
          // Versioned ones get SessionTask 3, and version 0 goes to the legacy callback.
          if (!systemController && (controllerVersion == 0 || controller.interfaceVersion >= 4)) {
            if (!impl.isSystemController(controller) && controllerVersion != 0) {
              impl.dispatchToController(controller, new SessionTask(3, error));
            } else {
              try {
                // keeps the RemoteException handler reachable
                if (false) {
                  throw (RemoteException) null;
                }
                legacyStub.callback.onError(0, error);
              } catch (RemoteException e) {
                MediaLog.log("MediaSessionImpl", "Exception in using media1 API", e);
              }
            }
          }
        }
        // The legacy callback is also called once here, after the loop, whichever controllers were
        // told.
        try {
          if (false) {
            throw (RemoteException) null;
          }
          legacyStub.callback.onError(0, error);
        } catch (RemoteException e) {
          MediaLog.log("MediaSessionImpl", "Exception in using media1 API", e);
        }
      }
      // The same offline message is shown for every failure, whatever its cause.
      Toast.makeText(service.getNautilusApp(), FEEDBACK, Toast.LENGTH_LONG).show();

      DiagnosticLog.logError(0, ex);
    }

    // Also reached after the catch, so a handled failure still throws to the player.
    if (mediaSource == null) {
      throw new PlayerError(5001, "error creating mediasource");
    }

    return mediaSource;
  }
}
