// Out of the build: library internals that the first commit had inlined in com/brivavan/mobile/android/nautilus/audio/NautilusMediaLibraryService.kt.
// The build calls the library's public API in their place; the first-commit lines are kept here verbatim.

// first commit lines 263-342: media3 session builder internals (now MediaLibrarySession.Builder)
        val session_builder = SessionBuilder(this, audioPlayer, sessionListener)
        /**
         * The session id is the app's name string, the same for every session built here.
         */
        session_builder.id = nautilusApp.getString(R.string.app_name)
        session_builder.requiresBackgroundPlayback = false
        val sdkInt = Build.VERSION.SDK_INT
        /**
         * On SDK 31 and above the content intent has to be an activity intent, or checkArgument
         * throws before the builder is changed any further.
         */
        if (sdkInt >= 31) {
            Preconditions.checkArgument(contentIntent.isActivity)
        }
        session_builder.sessionActivity = contentIntent
        session_builder.sessionExtras = Bundle(connectorExtras)
        /**
         * The check and the flag together let a builder produce only one session: a second pass
         * fails here with an IllegalStateException.
         */
        Preconditions.checkState(!session_builder.buildCalled)
        session_builder.buildCalled = true

        /**
         * The size starts from the shared default, and below SDK 27 it is raised to at least 320
         * converted through the display metrics.
         */
        var bitmapSize = BitmapDefaults.maxSize.get() as Int
        val context = session_builder.context
        if (sdkInt < 27) {
            bitmapSize = Math.max(bitmapSize,
                    TypedValue.applyDimension(1, 320.0f, context.resources.displayMetrics).toInt())
        }
        val currentLoader = session_builder.bitmapLoader
        var bitmapLoader: BitmapLoader
        /**
         * With no loader set, a DefaultBitmapLoader capped at that size is made; a loader that is
         * already set is kept but wrapped in a ResizingBitmapLoader with the same size.
         */
        if (currentLoader == null) {
            val loaderBuilder = BitmapLoaderBuilder(context)
            loaderBuilder.maxBitmapSize = bitmapSize
            loaderBuilder.shared = true
            bitmapLoader = DefaultBitmapLoader(loaderBuilder)
            session_builder.bitmapLoader = bitmapLoader
        } else {
            bitmapLoader = ResizingBitmapLoader(bitmapSize, 12, currentLoader)
            session_builder.bitmapLoader = bitmapLoader
        }
        /**
         * Only on SDK 29 does one more wrapper, sized from the display, go around the loader. The
         * sizes are computed once and kept in the shared SessionBuilder.displaySizes reference, so
         * later sessions reuse them.
         */
        if (sdkInt == 29) {
            val displaySizesRef = SessionBuilder.displaySizes
            var displaySizes = displaySizesRef.get() as DisplaySizes?
            if (displaySizes == null) {
                val defaultDisplay = context.getSystemService(WindowManager::class.java).defaultDisplay
                val point = Point()
                defaultDisplay.getSize(point)
                val realPoint = Point()
                defaultDisplay.getRealSize(realPoint)
                val realY = realPoint.y
                val realX = realPoint.x
                // The real size has its axes swapped and the width or height that getSize leaves
                // out taken off. With getSize 1080x2200 and real size 1080x2340, the rotated point
                // is (2340, 940).
                val rotatedPoint = Point(realY - (realX - point.x), realX - (realY - point.y))
                // For the example, maxSize is max(180, 366) = 366 and rotatedMaxSize is max(390,
                // 156) = 390.
                val maxSize = Math.max(point.x / 6, point.y / 6)
                val rotatedMaxSize = Math.max(rotatedPoint.x / 6, rotatedPoint.y / 6)
                displaySizes = DisplaySizes(intArrayOf(maxSize, rotatedMaxSize))
                displaySizesRef.set(displaySizes)
            }
            bitmapLoader = DisplaySizeBitmapLoader(16, bitmapLoader, displaySizes)
            session_builder.bitmapLoader = bitmapLoader
        }
        /**
         * CacheBitmapLoader always goes on last, so the cache wraps whichever chain the branches
         * above built.
         */
        session_builder.bitmapLoader = CacheBitmapLoader(15, bitmapLoader)

        /**
         * The session is built from the builder's fields, and its bitmap loader is the cache
         * wrapper set just above.
         */
        val session = RequestKey(
            context,
            session_builder.id,
            session_builder.player,
            session_builder.sessionActivity,
            session_builder.customLayout,
            session_builder.mediaButtons,
            session_builder.commandButtons,
            session_builder.callback,
            session_builder.sessionExtras,
            session_builder.connectionExtras,
            session_builder.bitmapLoader,
            session_builder.requiresBackgroundPlayback,
            session_builder.periodicUpdates,
            session_builder.updateInterval
        )

// first commit lines 686-709: ExoPlayer builder internals (now ExoPlayer.Builder)
        val audioSettings = AudioSettings(1, 0, 1, usage, 0, false, true)
        val playerBuilder = PlayerBuilder(nautilusApp)
        val loadControl = LoadControlConfig()
        Preconditions.checkState(!playerBuilder.buildCalled)
        playerBuilder.loadControl = ComponentSupplier(1, loadControl)
        Preconditions.checkState(!playerBuilder.buildCalled)
        playerBuilder.audioSettings = audioSettings
        playerBuilder.handleAudioFocus = true
        /**
         * loadTimeoutMs serves as both the seek-back and the seek-forward step, and checkArgument
         * rejects zero or a negative value.
         */
        val increment = loadTimeoutMs.toLong()
        Preconditions.checkArgument(increment > 0L)
        Preconditions.checkState(!playerBuilder.buildCalled)
        playerBuilder.seekBackMs = increment
        Preconditions.checkArgument(increment > 0L)
        Preconditions.checkState(!playerBuilder.buildCalled)
        playerBuilder.seekForwardMs = increment
        Preconditions.checkState(!playerBuilder.buildCalled)
        playerBuilder.handleAudioBecomingNoisy = true
        Preconditions.checkState(!playerBuilder.buildCalled)
        playerBuilder.buildCalled = true
        val plex = CorePlayer(playerBuilder)
        /**
         * The PlaybackAnalyticsListener is added to the player's analytics listeners before the
         * player is wrapped in AudioPlayer.
         */
        plex.analytics.listeners.add(PlaybackAnalyticsListener(this))
        audioPlayer = AudioPlayer(plex, this)

// first commit lines 965-1005: MediaItem construction internals (now MediaItem.Builder)
            val metadataBuilder = MediaMetadataBuilder()
            /**
             * The item is marked playable and not browsable, its description repeats the title,
             * and its subtitle comes from abandon.
             */
            metadataBuilder.title = title
            metadataBuilder.subtitle = abandon
            metadataBuilder.description = title
            metadataBuilder.extras = extras
            metadataBuilder.isBrowsable = false
            metadataBuilder.isPlayable = true
            metadataBuilder.artworkUri = cover_uri
            metadataBuilder.mediaType = 2
            val metadata = MediaMetadata(metadataBuilder)

            /**
             * The request metadata carries the same extras, with cover_uri as its media URI.
             */
            val requestBuilder = RequestMetadataBuilder(28, false)
            requestBuilder.extras = extras
            requestBuilder.mediaUri = cover_uri
            val requestMetadata = RequestMetadata(requestBuilder)

            val clippingBuilder = ClippingBuilder()
            val drmBuilder = DrmBuilder()
            val liveBuilder = LiveBuilder()
            /**
             * DrmConfiguration is made only when a scheme is set, and a license URI without a
             * scheme fails this check first.
             */
            Preconditions.checkState(drmBuilder.licenseUri == null || drmBuilder.scheme != null)
            val localConfiguration = LocalConfiguration(
                cover_uri,
                null,
                if (drmBuilder.scheme != null) DrmConfiguration(drmBuilder) else null,
                null,
                Collections.emptyList<Any>(),
                null,
                FrozenList.EMPTY,
                -9223372036854775807L
            )
            /**
             * The item is keyed by media_id, and its clipping and live settings come from their
             * builders.
             */
            return MediaItem(
                media_id,
                ClippingProperties(clippingBuilder),
                localConfiguration,
                LiveConfiguration(liveBuilder),
                metadata,
                requestMetadata
            )
