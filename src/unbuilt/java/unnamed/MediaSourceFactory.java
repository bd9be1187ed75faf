// Out of the build: library internals that the first commit had inlined in unnamed/MediaSourceFactory.java.
// The build calls the library's public API in their place; the first-commit lines are kept here verbatim.

// first commit lines 84-126: MediaItem construction internals (now MediaItem.Builder)
      ClippingConfigurationBuilder clippingBuilder = new ClippingConfigurationBuilder();
      /**
       * These builders are never filled in below, so the item's clipping, live and DRM parts come
       * only from their starting state.
       */
      DrmConfigurationBuilder drmBuilder = new DrmConfigurationBuilder();
      List streamKeys = Collections.EMPTY_LIST;
      ImmutableSequence subtitleConfigurations = ImmutableList.EMPTY;
      StreamKeys streamKeys2 = StreamKeys.EMPTY;
      LiveConfigurationBuilder liveBuilder = new LiveConfigurationBuilder();
      MediaItemProperties properties = MediaItemProperties.DEFAULT;

      /**
       * The download entry is the pair's second element. prepare() is called before entry.file is
       * read, so the URI is built from the entry as prepare() left it.
       */
      DownloadEntry entry = fileEntryPair.second;
      entry.prepare();
      Uri uriFromFile = Uri.fromFile(entry.file);
      LocalConfiguration localConfiguration = null;
      /**
       * A license URI without a DRM scheme UUID is rejected before anything is built. When a UUID
       * is present, a DrmConfiguration is made from the builder; otherwise the DRM slot is null.
       */
      Checks.checkArgument(drmBuilder.licenseUri == null || drmBuilder.uuid != null);
      /**
       * Only a non-null URI gets a LocalConfiguration; otherwise the MediaItem below carries a
       * null local configuration.
       */
      if (uriFromFile != null) {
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

      /**
       * The item gets an empty media ID, clipping and live settings from the unfilled builders,
       * the caller's mediaMetadata and the default properties.
       */
      MediaItem otherMediaItem =
          new MediaItem(
              "",
              new ClippingConfiguration(clippingBuilder),
              localConfiguration,
              new LiveConfiguration(liveBuilder),
              mediaMetadata, properties);


      /**
       * The data source factory is bound to the same entry whose file gave the URI, so the
       * progressive source reads that entry.
       */
      EntryDataSourceFactory dataSourceFactory = new EntryDataSourceFactory(entry);

      ProgressiveFactory progressiveFactory = new ProgressiveFactory(dataSourceFactory);
      /**
       * The progressive source takes its URI from the item just built.
       */
      ProgressiveSource localMediaSource = progressiveFactory.createMediaSource(otherMediaItem);

// first commit lines 152-187: MediaItem construction internals (now MediaItem.Builder)
      ClippingConfigurationBuilder clippingBuilder = new ClippingConfigurationBuilder();
      DrmConfigurationBuilder drmBuilder = new DrmConfigurationBuilder();
      List streamKeys = Collections.EMPTY_LIST;
      ImmutableSequence subtitleConfigurations = ImmutableList.EMPTY;
      StreamKeys streamKeys2 = StreamKeys.EMPTY;
      LiveConfigurationBuilder liveBuilder = new LiveConfigurationBuilder();
      MediaItemProperties properties = MediaItemProperties.DEFAULT;

      LocalConfiguration localConfiguration = null;
      Checks.checkArgument(drmBuilder.licenseUri == null || drmBuilder.uuid != null);
      /**
       * This path builds the item the same way as the file path, but from enclosureUri; when that
       * is null, the item has no local configuration.
       */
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


      /**
       * Here data is read through a MediaPlayerHolder made with the application instance and the
       * value 28, instead of through an entry-bound factory.
       */
      MediaPlayerHolder dataSourceFactory = new MediaPlayerHolder(NautilusApp.instance, 28);

      ProgressiveFactory progressiveFactory = new ProgressiveFactory(dataSourceFactory);
      ProgressiveSource localMediaSource = progressiveFactory.createMediaSource(otherMediaItem);

// first commit lines 533-568: media3 session internals reporting an error to each controller (now a public session call)
        SessionError error = new SessionError(FEEDBACK, -1, Bundle.EMPTY);
        /**
         * The SessionError built just above is shared by every controller, and the session
         * implementation and its legacy stub are read once for the whole loop.
         */
        MediaSessionImpl impl = mediaSession.impl;
        LegacySessionStub legacyStub = impl.legacyStub;
        /**
         * The list of connected controllers is read once before the loop.
         */
        ImmutableList controllers = impl.sessionStub.connectedControllersManager.getConnectedControllers();
        for (int i = 0; i < controllers.size(); i++) {
          ControllerInfo controller = (ControllerInfo) controllers.get(i);
          boolean systemController = impl.isSystemController(controller);
          int controllerVersion = controller.controllerVersion;
          // System controllers get nothing here. A controller qualifies when its controllerVersion
          // is 0 or its interfaceVersion is at least 4. For example, version 0 qualifies, and so
          // does version 2 with interface 4, but version 2 with interface 3 does not.
          if (!systemController && (controllerVersion == 0 || controller.interfaceVersion >= 4)) {
            // The outer test already required a non-system controller, so the branch turns on
            // controllerVersion. A nonzero version gets the error as SessionTask 3; version 0 is
            // served through the legacy stub callback.
            if (!impl.isSystemController(controller) && controllerVersion != 0) {
              impl.dispatchToController(controller, new SessionTask(3, error));
            } else {
              try {
                // keeps the RemoteException handler reachable
                if (false) {
                  throw (RemoteException) null;
                }
                // The legacy callback receives 0 and the error. A RemoteException is only logged,
                // and the loop goes on to the next controller.
                legacyStub.callback.onError(0, error);
              } catch (RemoteException e) {
                MediaLog.log("MediaSessionImpl", "Exception in using media1 API", e);
              }
            }
          }
        }
        /**
         * After the loop, the legacy callback receives the error once more without any condition,
         * so it is told even when no controller qualified. A failure is logged in the same way.
         */
        try {
          if (false) {
            throw (RemoteException) null;
          }
          legacyStub.callback.onError(0, error);
        } catch (RemoteException e) {
          MediaLog.log("MediaSessionImpl", "Exception in using media1 API", e);
        }
