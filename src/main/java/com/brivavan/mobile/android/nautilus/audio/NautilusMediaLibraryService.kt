package com.brivavan.mobile.android.nautilus.audio

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.WindowManager

import com.brivavan.mobile.android.libby.R
import com.brivavan.mobile.android.nautilus.NautilusApp
import com.brivavan.mobile.android.nautilus.data.TitleMetadata
import com.brivavan.mobile.android.nautilus.ui.Activity_Main

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

import org.json.JSONObject

import unnamed.ActionInfo
import unnamed.AppTask
import unnamed.AudioPlayer
import unnamed.AudioProxyEvent
import unnamed.AudioProxyMessage
import unnamed.AudioSettings
import unnamed.BitmapDefaults
import unnamed.BitmapLoader
import unnamed.BitmapLoaderBuilder
import unnamed.CacheBitmapLoader
import unnamed.Chapter
import unnamed.ClippingBuilder
import unnamed.ClippingProperties
import unnamed.ComponentSupplier
import unnamed.CorePlayer
import unnamed.CustomActionBuilder
import unnamed.DefaultBitmapLoader
import unnamed.DelayedAction
import unnamed.DiagnosticLog
import unnamed.DisplaySizeBitmapLoader
import unnamed.DisplaySizes
import unnamed.DrmBuilder
import unnamed.DrmConfiguration
import unnamed.EventHandler
import unnamed.FrozenList
import unnamed.ItemList
import unnamed.ItemResults
import unnamed.LibraryBinder
import unnamed.LibraryListener
import unnamed.LiveBuilder
import unnamed.LiveConfiguration
import unnamed.LoadControlConfig
import unnamed.LoadResult
import unnamed.LocalConfiguration
import unnamed.MediaBrowserServiceBase
import unnamed.MediaItem
import unnamed.MediaMetadata
import unnamed.MediaMetadataBuilder
import unnamed.MessageBus
import unnamed.NautilusMediaPlayer
import unnamed.OpenBook
import unnamed.OpenSource
import unnamed.PlaybackAnalyticsListener
import unnamed.PlaybackState
import unnamed.PlayerBuilder
import unnamed.PossessionPosition
import unnamed.Preconditions
import unnamed.RequestKey
import unnamed.RequestMetadata
import unnamed.RequestMetadataBuilder
import unnamed.ResizingBitmapLoader
import unnamed.ResultSender
import unnamed.RootHints
import unnamed.SeekTask
import unnamed.ServiceTask
import unnamed.SessionBuilder
import unnamed.SessionCallback
import unnamed.SessionCommandDefaults
import unnamed.SessionCommands
import unnamed.SessionCommandsBuilder
import unnamed.SessionListener
import unnamed.SpeechController
import unnamed.StorageEntry
import unnamed.Subscription
import unnamed.Utils

/**
 * Media library service for Android Auto and media controllers.
 */
class NautilusMediaLibraryService : MediaBrowserServiceBase() {

    /**
     * This counts how many times setup waited for NautilusApp. It is logged once setup succeeds.
     */
    var retryCount = 0
    var isPrepared = false

    // Set while a controller is waiting to be cleared before the next book is prepared
    var hasPendingController = false

    var mediaSession: RequestKey? = null
    lateinit var nautilusApp: NautilusApp
    var sessionCallback: SessionCallback? = null

    // ── Player ──────────────────────────────────────────────────────────────
    lateinit var audioPlayer: AudioPlayer

    var milestoneManager: SpeechController? = null
    var eventSubscription: Subscription? = null

    val customActions = ArrayList<Any>()
    val executor = Executors.newFixedThreadPool(1)
    val scope = CoroutineScope(Dispatchers.Main)
    val mainHandler = Handler(Looper.getMainLooper())
    var lastPositionSave = System.currentTimeMillis()
    val loadTimeoutMs = 15000

    val rootId = "ROOT"
    val shelfId = "SHELF"
    val resumeId = "RESUME"

    // Observes library changes for Auto browser
    val libraryListener = LibraryListener(8, this)

    // ── ExoPlayer listener: notify Auto controller of state changes ──────────
    val playerListener = NautilusMediaPlayer(this)
    val sessionListener = SessionListener(this)
    val binder = LibraryBinder(this)

    override fun onBind(intent: Intent?): IBinder? {
        // Only the media browser action reaches the base binding. Every other bind gets the local
        // LibraryBinder.
        if ("android.media.browse.MediaBrowserService" == intent?.action) {
            DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "onBind")
            return super.onBind(intent)
        }
        return binder
    }

    override fun onCreate() {
        DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "onCreate")
        super.onCreate()
        setUpSession()

        // Subscribe to client events
        eventSubscription = MessageBus.subscribe(AudioProxyEvent::class.java, EventHandler(this, 2))
    }

    override fun onDestroy() {
        DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "onDestroy")
        // Teardown runs in the reverse order of setup. Session release failures are swallowed so
        // that super.onDestroy still runs, and clearing mediaSession makes a repeat call a no-op.
        eventSubscription?.cancel(null)

        nautilusApp.titles.removeObserver(libraryListener)

        mediaSession?.let {
            it.handle().release()

            try {
                // The session registry is shared, so removal is done under its lock.
                synchronized(RequestKey.LOCK) {
                    RequestKey.SESSIONS.remove(it.impl.id)
                }
                it.impl.release()
            } catch (e: Exception) {
                // Ignore release failures
            }
            mediaSession = null
        }

        super.onDestroy()
    }

    override fun onTaskRemoved(intent: Intent?) {
        // If the player is set to play, the service keeps running after its task is removed.
        if (!audioPlayer.player.playWhenReady()) {
            stopSelf()
        }
    }

    override fun onUnbind(intent: Intent?): Boolean {
        DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "onUnbind")
        return super.onUnbind(intent)
    }

    override fun startForegroundService(intent: Intent?): ComponentName? {
        val action = intent?.action ?: "null"
        DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "startForeground " + action)
        return super.startForegroundService(intent)
    }

    /**
     * Sets up the player and the media library session, retrying until NautilusApp is ready.
     */
    fun setUpSession() {
        // While NautilusApp.instance is null, this retries every 100 ms on the main looper with no
        // upper limit. retryCount records how many attempts were needed.
        val app = NautilusApp.instance
        val retries = retryCount
        if (app == null) {
            retryCount = retries + 1
            scheduleRetrySession()
            return
        }

        DiagnosticLog.log(Log.DEBUG, 0, "MEDIA-SERVICE",
                String.format("MediaLibraryService created. Retries: %s. %s",
                        retries,
                        Thread.currentThread().name))

        nautilusApp = NautilusApp.instance
        val openBook = nautilusApp.openBook
        if (openBook == null || !openBook.isPlayable()) {
            nautilusApp.restoreOpenBook()
        }

        // observeForever has no lifecycle owner, so onDestroy must remove this observer.
        nautilusApp.titles.observeForever(libraryListener)

        sessionCallback = SessionCallback(this)
        buildCustomActions()
        // The player has to exist before the session builder below, which takes audioPlayer.
        createAudioPlayer(true)

        val connectorExtras = Bundle().apply {
            // These extras make controllers reserve the previous and next slots even when those
            // commands are unavailable, so the button layout does not shift.
            putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true)
            putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true)
        }

        val sessionIntent = Intent(nautilusApp, Activity_Main::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("notification", true)
        }

        // The request code is fixed, and FLAG_CANCEL_CURRENT replaces any earlier intent with that
        // code. Android 12 and later require an explicit mutability flag such as FLAG_IMMUTABLE.
        val contentIntent = PendingIntent.getActivity(
            nautilusApp,
            8645640,
            sessionIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val session_builder = SessionBuilder(this, audioPlayer, sessionListener)
        session_builder.id = nautilusApp.getString(R.string.app_name)
        session_builder.requiresBackgroundPlayback = false
        val sdkInt = Build.VERSION.SDK_INT
        // PendingIntent.isActivity only exists from API 31, so the check runs only there.
        if (sdkInt >= 31) {
            Preconditions.checkArgument(contentIntent.isActivity)
        }
        session_builder.sessionActivity = contentIntent
        session_builder.sessionExtras = Bundle(connectorExtras)
        // The builder is single-use. Building it twice fails this check.
        Preconditions.checkState(!session_builder.buildCalled)
        session_builder.buildCalled = true

        var bitmapSize = BitmapDefaults.maxSize.get() as Int
        val context = session_builder.context
        // Below API 27 the size is at least 320 dp in pixels, e.g. 960 px at density 3.
        if (sdkInt < 27) {
            bitmapSize = Math.max(bitmapSize,
                    TypedValue.applyDimension(1, 320.0f, context.resources.displayMetrics).toInt())
        }
        val currentLoader = session_builder.bitmapLoader
        var bitmapLoader: BitmapLoader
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
        // The display-size loader wraps the loader chosen above, and the cache below wraps
        // whichever loader ends up outermost.
        if (sdkInt == 29) {
            val displaySizesRef = SessionBuilder.displaySizes
            // The display sizes are computed once and stored in the shared reference, so later
            // sessions reuse them.
            var displaySizes = displaySizesRef.get() as DisplaySizes?
            if (displaySizes == null) {
                val defaultDisplay = context.getSystemService(WindowManager::class.java).defaultDisplay
                val point = Point()
                defaultDisplay.getSize(point)
                val realPoint = Point()
                defaultDisplay.getRealSize(realPoint)
                val realY = realPoint.y
                val realX = realPoint.x
                // This builds the other orientation by swapping the axes and keeping each inset.
                // With a real size of 1080x2340 and a usable size of 1080x2210, the rotated size
                // is 2340x950.
                val rotatedPoint = Point(realY - (realX - point.x), realX - (realY - point.y))
                // Each orientation uses a sixth of its longer usable side, e.g. max(180, 368) =
                // 368 and max(390, 158) = 390 for the sizes above.
                val maxSize = Math.max(point.x / 6, point.y / 6)
                val rotatedMaxSize = Math.max(rotatedPoint.x / 6, rotatedPoint.y / 6)
                displaySizes = DisplaySizes(intArrayOf(maxSize, rotatedMaxSize))
                displaySizesRef.set(displaySizes)
            }
            bitmapLoader = DisplaySizeBitmapLoader(16, bitmapLoader, displaySizes)
            session_builder.bitmapLoader = bitmapLoader
        }
        session_builder.bitmapLoader = CacheBitmapLoader(15, bitmapLoader)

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
        mediaSession = session
        addSession(session)
    }

    private fun scheduleRetrySession() {
        // A fresh main-looper Handler is used for each retry, 100 ms apart.
        Handler(Looper.getMainLooper()).postDelayed({ setUpSession() }, 100L)
    }

    /**
     * Checks if titles are loaded, or waits up to timeout.
     */
    suspend fun awaitTitlesLoaded(timeoutMs: Long): ItemList {
        val awaitTimeout = System.currentTimeMillis() + timeoutMs

        // This polls every 100 ms without blocking the thread. On timeout the titles are still
        // null, and the result is an empty list with the root hints.
        while (nautilusApp.titles.value == null && System.currentTimeMillis() < awaitTimeout) {
            delay(100)
        }

        return this.buildPlayableItems(nautilusApp.titles.value)
    }

    /**
     * Builds a list of playable title items.
     */
    fun buildPlayableItems(list: List<TitleMetadata>?): ItemList {
        val titles = ArrayList<MediaItem>()
        try {
            DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "processPlayableTitles: " + (list?.size ?: 0))

            // Items are sorted by title, with null titles first. The first item that fails to
            // convert stops the loop, and only the items added before it are returned.
            list?.sortedBy { it.title }?.forEach { title_metadata ->
                titles.add(this.toMediaItem(title_metadata))
            }
        } catch (e: Throwable) {
            DiagnosticLog.error(7007, e)
        }
        return ItemList.of(titles, buildRootHints())
    }

    fun searchTitles(query: String, extras: RootHints?): ArrayList<TitleMetadata> {
        val searched = ArrayList<TitleMetadata>()
        try {
            val focus = extras?.bundle?.getString(MediaStore.EXTRA_MEDIA_FOCUS)
            var q: String? = query

            // An artist focus searches the creator with the artist extra. An album focus swaps in
            // the album extra but still matches against titles.
            if (TextUtils.equals(focus, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
                q = extras?.bundle?.getString(MediaStore.EXTRA_MEDIA_ARTIST)
            } else if (TextUtils.equals(focus, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
                q = extras?.bundle?.getString(MediaStore.EXTRA_MEDIA_ALBUM)
            }

            // Null titles, or a missing focus extra that leaves q null, end up in the catch, which
            // returns whatever was matched so far, possibly nothing.
            for (title_metadata in nautilusApp.titles.value!!) {
                if (TextUtils.equals(focus, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
                    if (title_metadata.creator?.lowercase()?.contains(q!!.lowercase()) == true) {
                        searched.add(title_metadata)
                    }
                    continue
                }
                // Matching is a case-insensitive substring test using the default locale.
                if (title_metadata.title?.lowercase()?.contains(q!!.lowercase()) == true) {
                    searched.add(title_metadata)
                }
            }
        } catch (e: Throwable) {
            // Silent fallback
        }
        return searched
    }

    /**
     * Converts a title into a playable MediaItem.
     */
    fun toMediaItem(title_data: TitleMetadata): MediaItem {
        val titleId = title_data.id
        // The download flag is set when either the auxiliary data or the title itself says the
        // book is downloaded.
        val is_premium =
            (title_data.auxiliaryData?.downloaded == true || title_data.downloaded)
        // Media ids take the form "RESUME|<titleId>".
        val media_id = "$resumeId|$titleId"
        val extras = buildItemExtras(OpenSource.RESUME, titleId, is_premium)

        val due = title_data.expireTime
        var abandon = title_data.creator
        if (due != null) {
            // Days are rounded to the nearest whole day, e.g. 10.4 days gives 10. Above 6 days the
            // fixed "in days" text is used, otherwise a relative span at minute granularity.
            val days = Math.round((due.time - System.currentTimeMillis()) / 86400000f)
            val dueDate = if (days > 6) {
                String.format(NautilusApp.instance.getString(R.string.auto_in_days), days)
            } else {
                DateUtils.getRelativeTimeSpanString(due.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS) as String
            }
            // When there is no expiry, the subtitle stays the creator. A null creator, title or
            // cover throws here.
            abandon = String.format(NautilusApp.instance.getString(R.string.auto_due), dueDate.lowercase(Locale.getDefault()))
        }

        val cover_uri = Utils.toUri(title_data.cover)

        return buildMediaItem(media_id, title_data.title!!, abandon!!, cover_uri!!, extras)
    }

    fun notifyLoadError(result: ResultSender<LoadResult>, message: String) {
        try {
            DiagnosticLog.log(Log.WARN, 0, "MEDIA-SERVICE", message)
            Handler(Looper.getMainLooper()).post(ServiceTask(this, 0))
            // The caller always receives an empty result, even though the failure is only logged.
            result.set(LoadResult(ItemResults.EMPTY, 0, 0L))
        } catch (e: Throwable) {
            DiagnosticLog.error(0, e)
        }
    }

    /**
     * Handles pause for Auto.
     */
    fun handlePause() {
        try {
            if (audioPlayer.player.isPlaying()) {
                DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "handlePause")
                audioPlayer.pause()
                milestoneManager?.stop()
            }
        } catch (e: Throwable) {
            DiagnosticLog.error(9009, e)
        }
    }

    /**
     * Handles resume for Auto.
     * Restores the player to its last saved position, then plays.
     */
    fun handleResume() {
        val playWhenReady = audioPlayer.player.playWhenReady()
        DiagnosticLog.log(Log.DEBUG, 0, "MEDIA-SERVICE", "handleResume playWhenReady: " + playWhenReady + " isPlaying: " + audioPlayer.player.isPlaying())
        // Resume does nothing while the player is already playing.
        if (audioPlayer.player.isPlaying()) {
            return
        }
        if (!audioPlayer.hasBook()) {
            audioPlayer.restore()
        } else {
            val title = nautilusApp.openBook
            // A missing or expired open book is stopped rather than resumed.
            if (title == null || title.isExpired()) {
                handleStop()
            } else {
                val systemPlayerState = audioPlayer.savedPosition()
                // If the saved position differs from the player's position, the player seeks there
                // first and then starts. playRequested is set before the seek.
                if (systemPlayerState != audioPlayer.player.currentPosition()) {
                    nautilusApp.playRequested = true
                    audioPlayer.seekTo(systemPlayerState)
                    audioPlayer.setPlayWhenReady(true)
                } else {
                    audioPlayer.resume()
                }
            }
        }
    }

    /**
     * Handles stop for Auto.
     */
    fun handleStop() {
        DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "handleStop")
        try {
            // The stop runs later on the main thread, not inside this call.
            mainHandler.post(ServiceTask(this, 1))
        } catch (e: Throwable) {
            DiagnosticLog.error(9010, e)
        }
    }

    fun handleSeek(position_name: String, list: Long, source: OpenSource) {
        val app = NautilusApp.instance
        // This throws if the session has not been created yet.
        val session = mediaSession!!
        DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "handleSeek connected controllers:  " + session.impl.controllerManager().controllers)
        val position_seeker = SeekTask(position_name, app, this, list, source)
        app.handler.post(position_seeker)
    }

    fun prepareBook(openBook: OpenBook?, list: OpenSource) {
        // Clear any pending controller first
        if (hasPendingController) {
            mediaSession?.impl?.setPendingController(null)
            hasPendingController = false
        }

        DiagnosticLog.log(Log.DEBUG, 0, "MEDIA-SERVICE", "prepare: openbook is null: " + (openBook == null) + ", isPlayable: " + (openBook != null && openBook.isPlayable()))

        if (openBook != null && openBook.isPlayable()) {
            val runnable = DelayedAction(list, this, openBook, 17)
            // The executor has one thread, so preparations run one at a time in submission order.
            executor.execute(runnable)
        }
    }

    /**
     * Handles media key events for transport controls.
     *
     * Maps hardware/Bluetooth button presses to playback actions:
     * - HEADSETHOOK / PLAY_PAUSE: Toggle play/pause
     * - PLAY: Resume playback
     * - PAUSE: Pause playback
     * - STOP / EJECT: Stop playback
     * - NEXT: Seek forward while playing
     * - PREVIOUS: Seek backward while playing
     *
     * @param event The KeyEvent from the media button
     */
    fun handleMediaKeyEvent(event: KeyEvent?) {
        try {
            // Only handle ACTION_DOWN
            if (event == null || event.action != KeyEvent.ACTION_DOWN) return

            val keyCode = event.keyCode
            DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "keycode " + keyCode)

            when (keyCode) {
                KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    if (audioPlayer.player.isPlaying()) {
                        handlePause()
                    } else {
                        if (audioPlayer.hasBook()) {
                            handleResume()
                        } else {
                            // With no book loaded, the play request is recorded and loading is
                            // started in the background, so playback can begin once the book is
                            // ready.
                            nautilusApp.playRequested = true
                            nautilusApp.workers.executor.execute(AppTask(nautilusApp, 1))
                        }
                    }
                }
                KeyEvent.KEYCODE_MEDIA_EJECT -> {
                    handleStop()
                }
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    if (audioPlayer.hasBook()) {
                        handleResume()
                    } else {
                        nautilusApp.playRequested = true
                        nautilusApp.workers.executor.execute(AppTask(nautilusApp, 1))
                    }
                }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    handlePause()
                }
                KeyEvent.KEYCODE_MEDIA_STOP -> {
                    handleStop()
                }
                KeyEvent.KEYCODE_MEDIA_NEXT -> {
                    // NEXT and PREVIOUS seek within the book instead of skipping tracks, and they
                    // are ignored while paused.
                    if (audioPlayer.player.isPlaying()) {
                        audioPlayer.seekForward()
                    }
                }
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                    if (audioPlayer.player.isPlaying()) {
                        audioPlayer.seekBack()
                    }
                }
            }
        } catch (e: Exception) {
            DiagnosticLog.error(9013, e)
        }
    }

    // ── PlayerCommandBridge ──────────────────────────────────────────────────
    fun logPrestopPosition() {
        val spine_index = nautilusApp.openBook?.spineIndex
        val player_position = audioPlayer.player.currentPosition()
        DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "notify prestop position; spineIndex $spine_index, position $player_position")
        val position = audioPlayer.player.currentPosition()
        // A zero position is not reported. The position is always sent as not playing and not
        // seeking.
        if (position > 0L) {
            reportPosition(false, false, position, audioPlayer.currentPath ?: "")
        }
    }

    fun reportPlayerState() {
        val ordinal = audioPlayer.state.ordinal
        // Nothing to report in these states
        if (ordinal == 0 || ordinal == 1 || ordinal == 2 || ordinal == 4 || ordinal == 8) return
        val player_position = audioPlayer.player.currentPosition()
        // Before the first prepare, nothing is reported while bifocal is ready and no audio is
        // playing.
        if (!isPrepared && nautilusApp.bifocalReady && !isAudioPlaying()) return
        // The && binds tighter than ||, so this is "playing, or preparing/prepared while a play
        // was requested". A prepared player that nobody asked to play reports as not playing.
        val isStateSet = audioPlayer.player.isPlaying() ||
            listOf(PlaybackState.STATE_PREPARING, PlaybackState.STATE_PREPARED).contains(audioPlayer.state) && nautilusApp.playRequested
        val isSeeking = audioPlayer.isSeeking || audioPlayer.state == PlaybackState.STATE_PREPARING
        // While seeking or preparing, the target seekPosition is reported instead of the player's
        // current position, which can still hold the pre-seek value.
        val position = if (isSeeking) audioPlayer.seekPosition else player_position
        reportPosition(isStateSet, isSeeking, position, audioPlayer.currentPath ?: "")
    }

    fun isAudioPlaying(): Boolean = audioPlayer.player.isPlaying()

    fun clearSleepTimer() {
        val manager = milestoneManager ?: return
        // The proxy is told to clear its sleep data only when a sleep-timer milestone existed.
        if (manager.milestones.firstOrNull { it.identifier == "sleep-timer" } != null) {
            milestoneManager?.let { current ->
                val sleepTimer = current.milestones.firstOrNull { it.identifier == "sleep-timer" }
                if (sleepTimer != null) {
                    current.milestones.remove(sleepTimer)
                }
                // The schedule is rebuilt after the timer is removed.
                current.reschedule()
            }

            //Clear sleep data on proxy
            try {
                val configure_json = JSONObject()
                configure_json.accumulate("name", "audioproxy:configure")
                configure_json.accumulate("dest", "bifocal")
                configure_json.accumulate("sleepAtPosition", JSONObject.NULL)
                configure_json.accumulate("sleepMilliseconds", JSONObject.NULL)
                MessageBus.publish(AudioProxyMessage(configure_json))
            } catch (e: Throwable) {
                DiagnosticLog.error(3006, e)
            }
        }
    }

    fun createAudioPlayer(from_playlist_transition: Boolean) {
        val usage = if (from_playlist_transition) 2 else 1
        val audioSettings = AudioSettings(1, 0, 1, usage, 0, false, true)
        val playerBuilder = PlayerBuilder(nautilusApp)
        val loadControl = LoadControlConfig()
        Preconditions.checkState(!playerBuilder.buildCalled)
        playerBuilder.loadControl = ComponentSupplier(1, loadControl)
        Preconditions.checkState(!playerBuilder.buildCalled)
        playerBuilder.audioSettings = audioSettings
        playerBuilder.handleAudioFocus = true
        val increment = loadTimeoutMs.toLong()
        Preconditions.checkArgument(increment > 0L)
        // The seek back and seek forward steps reuse loadTimeoutMs, so both skips are 15000 ms (15
        // s), and changing that field changes the skip length as well.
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
        plex.analytics.listeners.add(PlaybackAnalyticsListener(this))
        audioPlayer = AudioPlayer(plex, this)
        audioPlayer.setRepeatMode(0)
        audioPlayer.addListener(playerListener)
    }

    fun reportAudioProxy(status: String) {
        if (!nautilusApp.bifocalReady) return

        try {
            val audio_proxy_message = JSONObject()
            audio_proxy_message.accumulate("dest", "bifocal")
            audio_proxy_message.accumulate("name", "audioproxy" + ":" + status)
            MessageBus.publish(AudioProxyMessage(audio_proxy_message))
        } catch (e: Throwable) {
            DiagnosticLog.error(9011, e)
        }
    }

    fun addMilestone(milestone: Milestone) {
        var manager = milestoneManager
        // The controller is created on first use with the current player.
        if (manager == null) {
            manager = SpeechController(audioPlayer)
            milestoneManager = manager
        }
        // Replace any milestone with the same identifier
        val milestones = manager.milestones
        // Removing the identifier from the fired list as well lets a replaced milestone fire
        // again.
        milestones.removeIf { it.identifier == milestone.identifier }
        manager.firedMilestones.removeIf { it.identifier == milestone.identifier }
        milestones.add(milestone)
        manager.reschedule()
    }

    /**
     * Updates the currently playing metadata with the current chapter, or with the playback speed when it changes.
     */
    fun updateNowPlayingMetadata(is_speed: Boolean) {
        val openBook = nautilusApp.openBook
        if (openBook == null || !openBook.isAudiobook()) return

        val currentWindow = audioPlayer.player.currentMediaItem() ?: return

        val titleData = nautilusApp.currentTitle
        val title = titleData.title
        val creator = titleData.creator

        var chapter_name = ""
        if (is_speed) {
            // The speed is rounded half up to two decimals, e.g. (1.237 + 0.005) * 100 = 124.2,
            // which becomes 124 and then "1.24x".
            chapter_name = nautilusApp.getString(R.string.auto_audio_speed) + " " + ((audioPlayer.speed + 0.005f) * 100.0f).toInt() / 100.0f + "x"
        } else {
            try {
                // The creator is the fallback subtitle when no chapter matches. If creator is null
                // the catch leaves an empty subtitle.
                chapter_name = creator!!
                val book = nautilusApp.openBook
                if (book != null && book.isAudiobook()) {
                    val chapterIndex = book.chapterIndexAt(book.spineIndex, audioPlayer.player.currentPosition())
                    // A negative index means no chapter covers the position.
                    val chapter = if (chapterIndex < 0) null else book.chapters[chapterIndex] as Chapter
                    DiagnosticLog.log(Log.DEBUG, 0, "MEDIA-SERVICE",
                            "getChapter spineIndex:" + nautilusApp.openBook.spineIndex + " position: " + audioPlayer.currentPosition() + " chapter: "
                            + chapter?.title)
                    if (chapter != null) {
                        chapter_name = chapter.title!!
                    }
                }
            } catch (e: Throwable) {
                DiagnosticLog.error(9017, e)
            }
        }

        val stateBuilder = currentWindow.mediaMetadata.buildUpon()
        stateBuilder.displayTitle = title
        stateBuilder.title = title
        stateBuilder.subtitle = chapter_name
        // In speed mode the artist line shows the speed text instead of the creator.
        stateBuilder.artist = if (!is_speed) creator else chapter_name
        stateBuilder.albumTitle = title
        stateBuilder.albumArtist = creator

        val itemBuilder = currentWindow.buildUpon()
        itemBuilder.mediaMetadata = MediaMetadata(stateBuilder)
        val copyWithMetadata = itemBuilder.build()
        // Only the item at index 0 gets the new metadata.
        audioPlayer.replaceMediaItem(0, copyWithMetadata)
    }

    /**
     * Reports the playback position to the web client and to the open book.
     */
    fun reportPosition(is_preparing: Boolean, seeking_mode: Boolean, position: Long, file_path: String) {
        try {
            var file_uri_path = file_path
            if (file_uri_path.startsWith("http")) {
                // Keep only the last path segment of remote URLs
                file_uri_path = file_uri_path.substring(file_uri_path.lastIndexOf("/") + 1)
            }

            // The "playing" field carries is_preparing. Before bifocal is ready, only non-playing
            // positions are published. Once it is ready, every position is published.
            if (nautilusApp.bifocalReady || !is_preparing) {
                val position_json = JSONObject()
                position_json.accumulate("dest", "bifocal")
                position_json.accumulate("name", "audioproxy" + ":" + "position")
                position_json.accumulate("playing", is_preparing)
                position_json.accumulate("seeking", seeking_mode)
                position_json.accumulate("ms", position)
                position_json.accumulate("path", file_uri_path)
                MessageBus.publish(AudioProxyMessage(position_json))
            }

            val openBook = nautilusApp.openBook
            if (openBook != null && openBook.isAudiobook() && audioPlayer.hasBook()) {
                openBook.updatePosition(position, is_preparing, seeking_mode)
            }
        } catch (e: Throwable) {
            DiagnosticLog.error(9019, e)
        }
    }

    fun savePossessionPosition(possession_position: PossessionPosition) {
        try {
            val attach = HashMap<String, String>()
            attach["possession:position"] =
                possession_position.toJson(true).toString()

            val driver = StorageEntry()
            driver.id = possession_position.id
            driver.data = attach

            nautilusApp.database.saveEntry(driver)
            // lastPositionSave only advances when the save succeeds.
            lastPositionSave = System.currentTimeMillis()
        } catch (e: Throwable) {
            DiagnosticLog.error(2016, e)
        }
    }

    fun buildCustomActions() {
        // Clearing first lets a rebuild replace the actions instead of duplicating them.
        customActions.clear()
        // Actions are shown but disabled when there is no open audiobook.
        val has_audio = nautilusApp.openBook?.isAudiobook() ?: false

        val skipBackAction = CustomActionBuilder(0)
        skipBackAction.displayName = NautilusApp.instance.getString(R.string.audio_player_skip_back)
        skipBackAction.enabled = has_audio
        skipBackAction.setSessionCommand(ActionInfo("nautilus.skip.back", Bundle.EMPTY))
        skipBackAction.iconResId = R.drawable.ic_auto_skip_back
        skipBackAction.setSlot(2)
        customActions.add(skipBackAction.build())

        val skipForwardAction = CustomActionBuilder(0)
        skipForwardAction.displayName = NautilusApp.instance.getString(R.string.audio_player_skip_forward)
        skipForwardAction.enabled = has_audio
        skipForwardAction.setSessionCommand(ActionInfo("nautilus.skip.fwd", Bundle.EMPTY))
        skipForwardAction.iconResId = R.drawable.ic_auto_skip_forward
        skipForwardAction.setSlot(3)
        customActions.add(skipForwardAction.build())

        val speedDownAction = CustomActionBuilder(0)
        speedDownAction.enabled = has_audio
        speedDownAction.displayName = NautilusApp.instance.getString(R.string.audio_player_speed_down)
        speedDownAction.setSessionCommand(ActionInfo("nautilus.speed.down", Bundle.EMPTY))
        speedDownAction.iconResId = R.drawable.ic_auto_speed_decrease
        speedDownAction.setSlot(6)
        customActions.add(speedDownAction.build())

        val speedUpAction = CustomActionBuilder(0)
        speedUpAction.enabled = has_audio
        speedUpAction.displayName = NautilusApp.instance.getString(R.string.audio_player_speed_up)
        speedUpAction.setSessionCommand(ActionInfo("nautilus.speed.up", Bundle.EMPTY))
        speedUpAction.iconResId = R.drawable.ic_auto_speed_increase
        speedUpAction.setSlot(6)
        customActions.add(speedUpAction.build())
    }

    companion object {
        @JvmField
        val DEFAULT_FLAGS = 0

        fun awaitBookLoaded(title: TitleMetadata) {
            try {
                val openPath = title.openPath
                if (openPath != null) {
                    // Without an open path the auxiliary data is left as it was, and the wait
                    // still runs.
                    title.auxiliaryData = OpenBook(null, openPath)
                }
            } catch (e: Throwable) {
                DiagnosticLog.error(2032, e)
            }
            val audioPlayer_loadTimeoutMs = 2000L
            // This blocks the calling thread for up to 2 s, polling every 20 ms. It returns
            // whether or not a manifest appeared, so callers must check for it.
            val fast_loadTimeoutMs = System.currentTimeMillis() + audioPlayer_loadTimeoutMs
            while (title.auxiliaryData?.manifest == null && System.currentTimeMillis() < fast_loadTimeoutMs) {
                Thread.sleep(20)  // Delay in a loop
            }
        }

        fun buildSessionCommands(): SessionCommands {
            val commandsBuilder = SessionCommandsBuilder()
            // Commands start from the full default set. The removals come before the additions, so
            // an id present in both lists ends up available.
            commandsBuilder.addAll(SessionCommandDefaults.all)

            commandsBuilder.remove(17)
            commandsBuilder.remove(5)
            commandsBuilder.remove(7)
            commandsBuilder.remove(9)
            commandsBuilder.remove(6)
            commandsBuilder.remove(8)
            commandsBuilder.remove(11)
            commandsBuilder.remove(12)
            commandsBuilder.remove(15)
            commandsBuilder.remove(14)
            commandsBuilder.add(1)
            commandsBuilder.add(16)
            commandsBuilder.add(20)
            commandsBuilder.add(31)

            return SessionCommands(commandsBuilder.build())
        }

        fun buildItemExtras(header: OpenSource, titleId: String, isDownloaded: Boolean): Bundle {
            val mediaDescriptionExtras = Bundle().apply {
                putString("itemType", header.name)
                putString("titleId", titleId)
                if (isDownloaded) {
                    // A DOWNLOAD_STATUS of 2 marks the item as downloaded, and only downloaded
                    // items get the flag.
                    putLong("android.media.extra.DOWNLOAD_STATUS", 2L)
                }
                // A browsable hint of 1 asks for the list style.
                putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1)
            }

            return mediaDescriptionExtras
        }

        fun buildRootHints(): RootHints {
            val styleBundle = Bundle().apply {
                // Both browsable and playable children get the grid content style.
                putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
                putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 2)
            }
            val rootHints = RootHints(styleBundle, false, false, false)
            return rootHints
        }

        fun buildMediaItem(media_id: String, title: String, abandon: String, cover_uri: Uri, extras: Bundle): MediaItem {
            val metadataBuilder = MediaMetadataBuilder()
            metadataBuilder.title = title
            metadataBuilder.subtitle = abandon
            metadataBuilder.description = title
            metadataBuilder.extras = extras
            metadataBuilder.isBrowsable = false
            metadataBuilder.isPlayable = true
            metadataBuilder.artworkUri = cover_uri
            metadataBuilder.mediaType = 2
            val metadata = MediaMetadata(metadataBuilder)

            val requestBuilder = RequestMetadataBuilder(28, false)
            requestBuilder.extras = extras
            // The cover URI also serves as the media URI and as the local configuration URI.
            requestBuilder.mediaUri = cover_uri
            val requestMetadata = RequestMetadata(requestBuilder)

            val clippingBuilder = ClippingBuilder()
            val drmBuilder = DrmBuilder()
            val liveBuilder = LiveBuilder()
            // A fresh DRM builder has no license URI, so this passes and no DRM configuration is
            // built.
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
            return MediaItem(
                media_id,
                ClippingProperties(clippingBuilder),
                localConfiguration,
                LiveConfiguration(liveBuilder),
                metadata,
                requestMetadata
            )
        }

        fun extractPartName(path: String): String {
            val file_name = try {
                path.lowercase(Locale.ROOT)
            } catch (e: Throwable) {
                return ""
            }
            try {
                // "/x/Part03.mp3" gives "part03". If "part" is missing, or ".mp3" comes before it,
                // substring throws and the whole lowercased path is returned instead.
                return file_name.substring(file_name.indexOf("part"), file_name.indexOf(".mp3"))
            } catch (e: Throwable) {
                return file_name
            }
        }
    }
}
