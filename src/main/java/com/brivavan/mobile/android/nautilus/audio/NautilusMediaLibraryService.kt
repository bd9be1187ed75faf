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

import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CommandButton
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand

import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.SettableFuture

import kotlinx.coroutines.launch

import unnamed.AudioProxyMessage
import unnamed.BifocalMessage
import unnamed.BookSession
import unnamed.BusSubscription
import unnamed.ChapterMark
import unnamed.DelayedAction
import unnamed.DiagnosticLog
import unnamed.EventHandler
import unnamed.LibraryBinder
import unnamed.LibraryListener
import unnamed.MediaSourceFactory
import unnamed.MessageBus
import unnamed.NautilusMediaPlayer
import unnamed.OpenSource
import unnamed.PlaybackAnalyticsListener
import unnamed.PlaybackState
import unnamed.PossessionPosition
import unnamed.SeekTask
import unnamed.ServiceTask
import unnamed.SessionListener
import unnamed.StorageEntry

/**
 * Media library service for Android Auto and media controllers.
 */
class NautilusMediaLibraryService : MediaLibraryService() {

    /**
     * Incremented each time setUpSession finds NautilusApp.instance null and reschedules itself;
     * here it is only read for the log line, and nothing in this class caps the retries with it.
     */
    var retryCount = 0
    /**
     * Read by reportPlayerState: while it is false, bifocal is ready and audio is not playing, no
     * position is reported. Nothing in this class sets it.
     */
    var isPrepared = false

    /**
     * Every controller gets this session through onGetSession; it is null until setUpSession
     * builds it and again after onDestroy releases it, which is what isActive checks.
     */
    @JvmField
    var mediaSession: MediaLibraryService.MediaLibrarySession? = null
    /**
     * Assigned from NautilusApp.instance in setUpSession, and reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var nautilusApp: NautilusApp

    // ── Player ──────────────────────────────────────────────────────────────
    lateinit var audioPlayer: NautilusMediaPlayer

    /**
     * Created lazily by addMilestone around the current audioPlayer; while it is null, handlePause
     * and clearSleepTimer skip milestone work.
     */
    @JvmField
    var milestoneManager: MilestoneManager? = null
    /**
     * Made in onCreate for AudioProxyMessage events; onDestroy detaches its observer instead of
     * clearing the field.
     */
    var eventSubscription: BusSubscription? = null

    /**
     * Rebuilt in place by buildCustomActions, holding skip back, skip forward, speed down and
     * speed up buttons in that order.
     */
    @JvmField
    val customActions = ArrayList<CommandButton>()
    /**
     * A single worker thread, so the DelayedAction runnables from prepareBook run one at a time in
     * submission order; after onDestroy shuts it down, new submissions are rejected.
     */
    @JvmField
    val executor = Executors.newFixedThreadPool(1)
    /**
     * Coroutines launched here run on the main thread, which lets loadChildren poll the LiveData
     * value of playableTitles between suspensions without blocking.
     */
    val scope = CoroutineScope(Dispatchers.Main)
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Epoch milliseconds of the last save that did not throw in savePossessionPosition; it starts
     * at the time the service object is created.
     */
    var lastPositionSave = System.currentTimeMillis()
    /**
     * Fifteen seconds, used both as the browse wait in loadChildren and as the player's seek back
     * and seek forward increment in createAudioPlayer.
     */
    val loadTimeoutMs = 15000

    /**
     * Fixed browse ids; resumeId prefixes every item id built by toMediaItem.
     */
    val rootId = "ROOT"
    val shelfId = "SHELF"
    val resumeId = "RESUME"

    // Observes library changes for Auto browser
    val libraryListener = LibraryListener(8, this)

    /**
     * sessionListener is handed to the session builder in setUpSession, and binder is returned by
     * onBind for any bind that is not a media browse or session bind.
     */
    val sessionListener = SessionListener(this)
    val binder = LibraryBinder(this)

    /**
     * Any other action, and a null intent or null action too, falls through to the local binder,
     * because the safe-call comparisons are then false.
     */
    override fun onBind(intent: Intent?): IBinder? {
        // The media browser and media3 session actions reach the base binding. Every other bind
        // gets the local LibraryBinder.
        if ("android.media.browse.MediaBrowserService" == intent?.action ||
                MediaLibraryService.SERVICE_INTERFACE == intent?.action || MediaSessionService.SERVICE_INTERFACE == intent?.action) {
            DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "onBind")
            return super.onBind(intent)
        }
        return binder
    }

    /**
     * All controllers share one session. Returning null before setup or after destroy makes media3
     * reject the connection.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibraryService.MediaLibrarySession? = mediaSession

    /**
     * True only between the session being built in setUpSession and being released in onDestroy.
     */
    fun isActive(): Boolean = mediaSession != null

    override fun onCreate() {
        DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "onCreate")
        // The base service is created first so that addSession in setUpSession has a ready
        // service. If NautilusApp is not ready yet, setup is deferred, but the bus subscription
        // below is still made at once.
        super.onCreate()
        setUpSession()

        // Subscribe to client events
        eventSubscription = MessageBus.subscribe(AudioProxyMessage::class.java, EventHandler(this, 2))
    }

    override fun onDestroy() {
        DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "onDestroy")
        // Detaching the observer stops EventHandler from receiving AudioProxyMessages once the
        // service is gone.
        eventSubscription?.setObserver(null)

        // Pairs with observeForever in setUpSession, because observeForever observers stay
        // registered until removed explicitly.
        nautilusApp.playableTitles.removeObserver(libraryListener)

        // The playback timer is cancelled and the player released before the session itself.
        // Nulling the field afterwards makes isActive false and onGetSession return null.
        mediaSession?.let {
            audioPlayer.cancelPlaybackTimer()
            it.player.release()

            try {
                it.release()
            } catch (e: Exception) {
                // Ignore release failures
            }
            mediaSession = null
        }
        // Runnables already queued still run after shutdown; only new submissions are refused.
        executor.shutdown()

        super.onDestroy()
    }

    /**
     * When the user swipes the task away, the service stops itself only if playback is not set to
     * continue; while playWhenReady is true it keeps running.
     */
    override fun onTaskRemoved(intent: Intent?) {
        if (!audioPlayer.wrappedPlayer.playWhenReady) {
            stopSelf()
        }
    }

    override fun onUnbind(intent: Intent?): Boolean {
        DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "onUnbind")
        return super.onUnbind(intent)
    }

    override fun startForegroundService(intent: Intent?): ComponentName? {
        // The literal text null is logged when the intent or its action is missing; the call
        // itself is passed straight to the base class.
        val action = intent?.action ?: "null"
        DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "startForeground " + action)
        return super.startForegroundService(intent)
    }

    /**
     * Sets up the player and the media library session, retrying until NautilusApp is ready.
     */
    fun setUpSession() {
        val app = NautilusApp.instance
        // The count is read before it is incremented, so the log below shows how many attempts
        // failed before this one.
        val retries = retryCount
        // NautilusApp does not exist yet, so the attempt is counted and setup runs again after 100
        // ms instead of failing onCreate.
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
        val openBook = nautilusApp.currentOpenbook
        // Without a playable open book the app is asked to refresh its session, and the media
        // session is still built either way.
        if (openBook == null || !openBook.isPlayable()) {
            nautilusApp.refreshSession()
        }

        // observeForever must be called on the main thread, which holds because setUpSession runs
        // from onCreate or from a main-looper retry.
        nautilusApp.playableTitles.observeForever(libraryListener)

        // Buttons are enabled from whether the current book is an audiobook at this moment;
        // setUpSession does not rebuild them later when the book changes.
        buildCustomActions()
        // Passing true makes createAudioPlayer use capture policy 2. audioPlayer has to exist
        // before the session builder below receives it.
        createAudioPlayer(true)

        // These standard session extras ask controllers to keep the previous and next slots
        // reserved even when those actions are unavailable.
        val connectorExtras = Bundle().apply {
            putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true)
            putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true)
        }

        // The session activity opens Activity_Main as a view action with the notification extra
        // set to true.
        val sessionIntent = Intent(nautilusApp, Activity_Main::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("notification", true)
        }

        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code before
        // making this one; FLAG_IMMUTABLE is required on Android 12 and later unless mutability is
        // asked for.
        val contentIntent = PendingIntent.getActivity(
            nautilusApp,
            8645640,
            sessionIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The session id is the app name string. Passing false to
        // setShowPlayButtonIfPlaybackIsSuppressed makes controllers show pause rather than play
        // while playback is suppressed, for example during a transient focus loss. The extras are
        // copied into a new Bundle.
        val session = MediaLibraryService.MediaLibrarySession.Builder(this, audioPlayer, sessionListener)
            .setId(nautilusApp.getString(R.string.app_name))
            .setShowPlayButtonIfPlaybackIsSuppressed(false)
            .setSessionActivity(contentIntent)
            .setSessionExtras(Bundle(connectorExtras))
            .build()
        mediaSession = session
        // addSession registers the session with the service, so media3 manages its notification
        // and foreground state.
        addSession(session)
    }

    private fun scheduleRetrySession() {
        // A new main-looper Handler is created for each retry, and retries repeat every 100 ms
        // with no limit until NautilusApp.instance is set.
        Handler(Looper.getMainLooper()).postDelayed({ setUpSession() }, 100L)
    }

    /**
     * Checks if titles are loaded, or waits up to timeout.
     */
    suspend fun awaitTitlesLoaded(timeoutMs: Long): LibraryResult<ImmutableList<MediaItem>> {
        // Polls every 100 ms until playableTitles has a value or timeoutMs has passed; a 15000 ms
        // timeout allows at most about 150 polls. On timeout the null value still goes to
        // buildPlayableItems, which then returns an empty list.
        val awaitTimeout = System.currentTimeMillis() + timeoutMs

        while (nautilusApp.playableTitles.value == null && System.currentTimeMillis() < awaitTimeout) {
            delay(100)
        }

        return this.buildPlayableItems(nautilusApp.playableTitles.value)
    }

    /**
     * Completes the future with the playable items once the titles are loaded, without blocking.
     */
    fun loadChildren(future: SettableFuture<LibraryResult<ImmutableList<MediaItem>>>) {
        // The future is completed later on the main thread, so the browse callback can return it
        // at once. The result is never an error: at worst it is an empty list after the timeout.
        scope.launch { future.set(awaitTitlesLoaded(loadTimeoutMs.toLong())) }
    }

    /**
     * Builds a list of playable title items.
     */
    fun buildPlayableItems(list: List<TitleMetadata>?): LibraryResult<ImmutableList<MediaItem>> {
        val titles = ArrayList<MediaItem>()
        try {
            DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "processPlayableTitles: " + (list?.size ?: 0))

            // sortedBy places null titles first. If toMediaItem throws for one title, the rest of
            // the loop is skipped, but the items added so far are still returned.
            list?.sortedBy { it.title }?.forEach { title_metadata ->
                titles.add(this.toMediaItem(title_metadata))
            }
        } catch (e: Throwable) {
            DiagnosticLog.logError(7007, e)
        }
        // The item list carries the content style hints from buildRootHints as its params.
        return LibraryResult.ofItemList(titles, buildRootHints())
    }

    fun searchTitles(query: String, extras: MediaLibraryService.LibraryParams?): ArrayList<TitleMetadata> {
        val searched = ArrayList<TitleMetadata>()
        try {
            // The MediaStore focus in the search extras decides which text serves as the query and
            // which field it is matched against.
            val focus = extras?.extras?.getString(MediaStore.EXTRA_MEDIA_FOCUS)
            var q: String? = query

            // An artist focus takes its query from EXTRA_MEDIA_ARTIST and an album focus from
            // EXTRA_MEDIA_ALBUM, but album searches are still matched against the title below.
            if (TextUtils.equals(focus, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
                q = extras?.extras?.getString(MediaStore.EXTRA_MEDIA_ARTIST)
            } else if (TextUtils.equals(focus, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
                q = extras?.extras?.getString(MediaStore.EXTRA_MEDIA_ALBUM)
            }

            // If titles are not loaded, the !! throws and the catch returns an empty list. A null
            // q throws inside the loop and returns whatever had matched up to then.
            for (title_metadata in nautilusApp.playableTitles.value!!) {
                if (TextUtils.equals(focus, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
                    // Matching is a case-insensitive substring test, so the query wolf matches a
                    // creator or title of Sea Wolf.
                    if (title_metadata.creator?.lowercase()?.contains(q!!.lowercase()) == true) {
                        searched.add(title_metadata)
                    }
                    // continue keeps artist searches from also matching on the title.
                    continue
                }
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
        // An item counts as downloaded if either its auxiliaryData or the metadata itself says so,
        // and only then does buildItemExtras add the download status extra.
        val is_downloaded =
            (title_data.auxiliaryData?.downloaded == true || title_data.downloaded)
        // For title id 123 this gives the media id RESUME|123.
        val media_id = "$resumeId|$titleId"
        val extras = buildItemExtras(OpenSource.RESUME, titleId, is_downloaded)

        val due = title_data.expireTime
        var subtitle = title_data.creator
        if (due != null) {
            // Days left are rounded to the nearest whole day, so 3.6 days gives 4, and a title
            // that has already expired gives zero or a negative count.
            val days = Math.round((due.time - System.currentTimeMillis()) / 86400000f)
            // More than 6 days uses the auto_in_days string with the count. Six or fewer uses a
            // relative span such as in 3 days, at minute resolution, and that text is lowercased
            // before going into auto_due.
            val dueDate = if (days > 6) {
                String.format(NautilusApp.instance.getString(R.string.auto_in_days), days)
            } else {
                DateUtils.getRelativeTimeSpanString(due.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS) as String
            }
            // When there is no expiry, the subtitle stays the creator, which may be null. A null
            // title throws here.
            subtitle = String.format(NautilusApp.instance.getString(R.string.auto_due), dueDate.lowercase(Locale.getDefault()))
        }

        // The same cover URI later serves as the artwork, the item URI and the request media URI
        // in buildMediaItem.
        val cover_uri = title_data.cover?.let { Uri.parse(it) }

        return buildMediaItem(media_id, title_data.title!!, subtitle, cover_uri, extras)
    }

    /**
     * Completing the future with an empty list, start index 0 and position 0 gives the controller
     * a result instead of leaving it waiting. ServiceTask 0 is also posted to the main looper.
     */
    fun notifyLoadError(result: SettableFuture<MediaSession.MediaItemsWithStartPosition>, message: String) {
        try {
            DiagnosticLog.log(Log.WARN, 0, "MEDIA-SERVICE", message)
            Handler(Looper.getMainLooper()).post(ServiceTask(this, 0))
            result.set(MediaSession.MediaItemsWithStartPosition(ImmutableList.of(), 0, 0L))
        } catch (e: Throwable) {
            DiagnosticLog.logError(0, e)
        }
    }

    /**
     * Handles pause for Auto.
     */
    fun handlePause() {
        try {
            // Does nothing unless the player is playing. When a milestone manager exists, it is
            // stopped along with the pause.
            if (audioPlayer.player.isPlaying()) {
                DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "handlePause")
                audioPlayer.pause()
                milestoneManager?.stop()
            }
        } catch (e: Throwable) {
            DiagnosticLog.logError(9009, e)
        }
    }

    /**
     * Handles resume for Auto.
     * Restores the player to its last saved position, then plays.
     */
    fun handleResume() {
        val playWhenReady = audioPlayer.wrappedPlayer.playWhenReady
        DiagnosticLog.log(Log.DEBUG, 0, "MEDIA-SERVICE", "handleResume playWhenReady: " + playWhenReady + " isPlaying: " + audioPlayer.player.isPlaying())
        if (audioPlayer.player.isPlaying()) {
            return
        }
        // Without active state the player restores itself instead of resuming from a saved
        // position.
        if (!audioPlayer.hasActiveState()) {
            audioPlayer.restore()
        } else {
            val title = nautilusApp.currentOpenbook
            // A missing or expired open book leads to a stop instead of playback.
            if (title == null || title.isExpired()) {
                handleStop()
            } else {
                val saved_position = audioPlayer.pausePosition
                // If the player has moved away from pausePosition, for example pausePosition 60000
                // while currentPosition is 0 after a reload, it sets playRequested, seeks to 60000
                // and starts once ready. Otherwise it plays in place.
                if (saved_position != audioPlayer.wrappedPlayer.currentPosition) {
                    nautilusApp.playRequested = true
                    audioPlayer.seekTo(saved_position)
                    audioPlayer.setPlayWhenReady(true)
                } else {
                    audioPlayer.play()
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
            // The stop runs later as ServiceTask 1 on the main handler, so handleStop returns
            // before playback has actually stopped.
            mainHandler.post(ServiceTask(this, 1))
        } catch (e: Throwable) {
            DiagnosticLog.logError(9010, e)
        }
    }

    fun handleSeek(path: String, position_ms: Long, source: OpenSource) {
        val app = NautilusApp.instance
        // Throws if called before setup or after destroy. The seek is not done here but runs later
        // as a SeekTask on the app's handler.
        val session = mediaSession!!
        DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "handleSeek connected controllers:  " + session.connectedControllers)
        val position_seeker = SeekTask(path, app, this, position_ms, source)
        app.handler.post(position_seeker)
    }

    fun prepareBook(openBook: BookSession?, source: OpenSource) {
        DiagnosticLog.log(Log.DEBUG, 0, "MEDIA-SERVICE", "prepare: openbook is null: " + (openBook == null) + ", isPlayable: " + (openBook != null && openBook.isPlayable()))

        // Only a non-null playable book is queued, as DelayedAction 17 on the single-thread
        // executor; in every other case the call only logs.
        if (openBook != null && openBook.isPlayable()) {
            val runnable = DelayedAction(source, this, openBook, 17)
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
                // With no active player state there is nothing to resume, so playRequested is set
                // and DelayedAction 1 is queued on the client bridge executor.
                KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    if (audioPlayer.player.isPlaying()) {
                        handlePause()
                    } else {
                        if (audioPlayer.hasActiveState()) {
                            handleResume()
                        } else {
                            nautilusApp.playRequested = true
                            nautilusApp.clientBridge.executor.execute(DelayedAction(nautilusApp, 1))
                        }
                    }
                }
                // EJECT and STOP both go through handleStop and its posted ServiceTask.
                KeyEvent.KEYCODE_MEDIA_EJECT -> {
                    handleStop()
                }
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    if (audioPlayer.hasActiveState()) {
                        handleResume()
                    } else {
                        nautilusApp.playRequested = true
                        nautilusApp.clientBridge.executor.execute(DelayedAction(nautilusApp, 1))
                    }
                }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    handlePause()
                }
                KeyEvent.KEYCODE_MEDIA_STOP -> {
                    handleStop()
                }
                // NEXT and PREVIOUS are ignored unless audio is playing at the moment the key goes
                // down.
                KeyEvent.KEYCODE_MEDIA_NEXT -> {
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
            DiagnosticLog.logError(9013, e)
        }
    }

    // ── PlayerCommandBridge ──────────────────────────────────────────────────
    fun logPrestopPosition() {
        // Sends the current position as neither playing nor seeking ahead of a stop. A position of
        // zero is skipped, so a player that never advanced reports nothing.
        val spine_index = nautilusApp.currentOpenbook?.spineIndex
        val player_position = audioPlayer.wrappedPlayer.currentPosition
        DiagnosticLog.log(Log.VERBOSE, 0, "MEDIA-SERVICE", "notify prestop position; spineIndex $spine_index, position $player_position")
        val position = audioPlayer.wrappedPlayer.currentPosition
        if (position > 0L) {
            reportPosition(false, false, position, audioPlayer.lastSource ?: "")
        }
    }

    fun reportPlayerState() {
        val ordinal = audioPlayer.playerState.ordinal
        // Nothing to report in these states
        if (ordinal == 0 || ordinal == 1 || ordinal == 2 || ordinal == 4 || ordinal == 8) return
        val player_position = audioPlayer.wrappedPlayer.currentPosition
        // Until isPrepared is set, nothing is reported once bifocal is ready unless audio is
        // actually playing.
        if (!isPrepared && nautilusApp.bifocalReady && !isAudioPlaying()) return
        // && binds tighter than ||, so this counts as playing when the player is playing, or when
        // it is preparing or prepared and playback has been requested.
        val playing = audioPlayer.player.isPlaying() ||
            listOf(PlaybackState.STATE_PREPARING, PlaybackState.STATE_PREPARED).contains(audioPlayer.playerState) && nautilusApp.playRequested
        // While seeking or preparing, pausePosition is reported in place of the player's current
        // position.
        val isSeeking = audioPlayer.seeking || audioPlayer.playerState == PlaybackState.STATE_PREPARING
        val position = if (isSeeking) audioPlayer.pausePosition else player_position
        reportPosition(playing, isSeeking, position, audioPlayer.lastSource ?: "")
    }

    fun isAudioPlaying(): Boolean = audioPlayer.player.isPlaying()

    fun clearSleepTimer() {
        val manager = milestoneManager ?: return
        // Only acts when a milestone with the identifier sleep-timer exists; after removing it,
        // the manager reschedules what remains.
        if (manager.milestones.firstOrNull { it.identifier == "sleep-timer" } != null) {
            milestoneManager?.let { current ->
                val sleepTimer = current.milestones.firstOrNull { it.identifier == "sleep-timer" }
                if (sleepTimer != null) {
                    current.milestones.remove(sleepTimer)
                }
                current.reschedule()
            }

            //Clear sleep data on proxy
            try {
                // Sending JSON nulls for sleepAtPosition and sleepMilliseconds in an
                // audioproxy:configure message clears the sleep settings on the bifocal side too.
                val configure_json = JSONObject()
                configure_json.accumulate("name", "audioproxy:configure")
                configure_json.accumulate("dest", "bifocal")
                configure_json.accumulate("sleepAtPosition", JSONObject.NULL)
                configure_json.accumulate("sleepMilliseconds", JSONObject.NULL)
                MessageBus.instance.post(BifocalMessage(configure_json))
            } catch (e: Throwable) {
                DiagnosticLog.logError(3006, e)
            }
        }
    }

    fun createAudioPlayer(from_playlist_transition: Boolean) {
        // from_playlist_transition only selects the capture policy value: 2 when true, 1 when
        // false.
        val usage = if (from_playlist_transition) 2 else 1
        val audioSettings = AudioAttributes.Builder().setContentType(1).setFlags(0).setUsage(1).setAllowedCapturePolicy(usage).setSpatializationBehavior(0).build()
        val increment = loadTimeoutMs.toLong()
        // Passing true with the audio attributes lets ExoPlayer handle audio focus itself, and
        // setHandleAudioBecomingNoisy pauses playback when output turns noisy, for example when
        // headphones are unplugged.
        val exo_player = ExoPlayer.Builder(nautilusApp)
            .setMediaSourceFactory(MediaSourceFactory())
            .setLoadControl(DefaultLoadControl())
            .setAudioAttributes(audioSettings, true)
            .setSeekBackIncrementMs(increment)
            .setSeekForwardIncrementMs(increment)
            .setHandleAudioBecomingNoisy(true)
            .build()
        exo_player.addAnalyticsListener(PlaybackAnalyticsListener(this))
        audioPlayer = NautilusMediaPlayer(exo_player, this)
        audioPlayer.setRepeatMode(0)
    }

    fun reportAudioProxy(status: String) {
        // Nothing is sent until bifocal is ready. After that, a status of paused, for example, is
        // posted as a message named audioproxy:paused.
        if (!nautilusApp.bifocalReady) return

        try {
            val audio_proxy_message = JSONObject()
            audio_proxy_message.accumulate("dest", "bifocal")
            audio_proxy_message.accumulate("name", "audioproxy" + ":" + status)
            MessageBus.instance.post(BifocalMessage(audio_proxy_message))
        } catch (e: Throwable) {
            DiagnosticLog.logError(9011, e)
        }
    }

    fun addMilestone(milestone: Milestone) {
        var manager = milestoneManager
        // The manager is created on first use and bound to whatever audioPlayer is current then.
        if (manager == null) {
            manager = MilestoneManager(audioPlayer)
            milestoneManager = manager
        }
        // Replace any milestone with the same identifier
        val milestones = manager.milestones
        // The milestone is also removed from firedMilestones, so a replacement with an already
        // fired identifier is not kept in the fired set; reschedule then applies the new list.
        milestones.removeIf { it.identifier == milestone.identifier }
        manager.firedMilestones.removeIf { it.identifier == milestone.identifier }
        milestones.add(milestone)
        manager.reschedule()
    }

    /**
     * Updates the currently playing metadata with the current chapter, or with the playback speed when it changes.
     */
    fun updateNowPlayingMetadata(is_speed: Boolean) {
        val openBook = nautilusApp.currentOpenbook
        // Only audiobooks that have a current media item get their metadata updated.
        if (openBook == null || !openBook.isAudiobook()) return

        val currentWindow = audioPlayer.wrappedPlayer.currentMediaItem ?: return

        val titleData = nautilusApp.currentTitle
        val title = titleData.title
        val creator = titleData.creator

        var chapter_name = ""
        if (is_speed) {
            // Speed is rounded to two decimals by adding 0.005 and truncating: 1.2345 gives
            // 123.95, then 123, then 1.23, and the label is the speed string followed by 1.23x.
            chapter_name = nautilusApp.getString(R.string.auto_audio_speed) + " " + ((audioPlayer.requestedSpeed + 0.005f) * 100.0f).toInt() / 100.0f + "x"
        } else {
            try {
                // The creator is the fallback subtitle. A null creator throws here and leaves
                // chapter_name empty, while a failure further down keeps the creator.
                chapter_name = creator!!
                val book = nautilusApp.currentOpenbook
                if (book != null && book.isAudiobook()) {
                    // chapterIndexAt maps the spine index and player position to a chapter. A
                    // negative index means no chapter matched, and the creator stays as the
                    // subtitle.
                    val chapterIndex = book.chapterIndexAt(book.spineIndex, audioPlayer.wrappedPlayer.currentPosition)
                    val chapter = if (chapterIndex < 0) null else book.chapters[chapterIndex]
                    DiagnosticLog.log(Log.DEBUG, 0, "MEDIA-SERVICE",
                            "getChapter spineIndex:" + nautilusApp.currentOpenbook.spineIndex + " position: " + audioPlayer.currentPosition + " chapter: "
                            + chapter?.title)
                    if (chapter != null) {
                        chapter_name = chapter.title!!
                    }
                }
            } catch (e: Throwable) {
                DiagnosticLog.logError(9017, e)
            }
        }

        // In speed mode the artist field carries the speed label; otherwise it carries the
        // creator, while the subtitle holds the chapter or the speed.
        val stateBuilder = currentWindow.mediaMetadata.buildUpon()
            .setDisplayTitle(title)
            .setTitle(title)
            .setSubtitle(chapter_name)
            .setArtist(if (!is_speed) creator else chapter_name)
            .setAlbumTitle(title)
            .setAlbumArtist(creator)

        val copyWithMetadata = currentWindow.buildUpon().setMediaMetadata(stateBuilder.build()).build()
        // The rebuilt copy is written back at index 0 of the player's playlist.
        audioPlayer.replaceMediaItem(0, copyWithMetadata)
    }

    /**
     * Reports the playback position to the web client and to the open book.
     */
    fun reportPosition(is_playing: Boolean, is_seeking: Boolean, position: Long, file_path: String) {
        try {
            var file_uri_path = file_path
            if (file_uri_path.startsWith("http")) {
                // Keep only the last path segment of remote URLs
                file_uri_path = file_uri_path.substring(file_uri_path.lastIndexOf("/") + 1)
            }

            // The "playing" field carries is_playing. Before bifocal is ready, only non-playing
            // positions are published. Once it is ready, every position is published.
            if (nautilusApp.bifocalReady || !is_playing) {
                val position_json = JSONObject()
                position_json.accumulate("dest", "bifocal")
                position_json.accumulate("name", "audioproxy" + ":" + "position")
                position_json.accumulate("playing", is_playing)
                position_json.accumulate("seeking", is_seeking)
                position_json.accumulate("ms", position)
                position_json.accumulate("path", file_uri_path)
                MessageBus.instance.post(BifocalMessage(position_json))
            }

            val openBook = nautilusApp.currentOpenbook
            // The open book is updated only for audiobooks while the player has active state,
            // whether or not the bus message was sent.
            if (openBook != null && openBook.isAudiobook() && audioPlayer.hasActiveState()) {
                openBook.updatePosition(position, is_playing, is_seeking)
            }
        } catch (e: Throwable) {
            DiagnosticLog.logError(9019, e)
        }
    }

    fun savePossessionPosition(possession_position: PossessionPosition) {
        try {
            val attach = HashMap<String, String>()
            // The position is stored as JSON under the single key possession:position in a bank
            // named by the position's id; lastPositionSave advances only when save does not throw.
            attach["possession:position"] =
                possession_position.toJson(true).toString()

            val driver = StorageEntry()
            driver.bankName = possession_position.id
            driver.values.putAll(attach)

            nautilusApp.bankStore.save(driver)
            lastPositionSave = System.currentTimeMillis()
        } catch (e: Throwable) {
            DiagnosticLog.logError(2016, e)
        }
    }

    fun buildCustomActions() {
        customActions.clear()
        // Every button is disabled when there is no open book or it is not an audiobook.
        val has_audio = nautilusApp.currentOpenbook?.isAudiobook() ?: false

        // Each button is built with 0 and given a slot number; both speed buttons use slot 6.
        val skipBackAction = CommandButton.Builder(0)
            .setDisplayName(NautilusApp.instance.getString(R.string.audio_player_skip_back))
            .setEnabled(has_audio)
            .setSessionCommand(SessionCommand("nautilus.skip.back", Bundle.EMPTY))
            .setIconResId(R.drawable.ic_auto_skip_back)
            .setSlots(2)
        customActions.add(skipBackAction.build())

        val skipForwardAction = CommandButton.Builder(0)
            .setDisplayName(NautilusApp.instance.getString(R.string.audio_player_skip_forward))
            .setEnabled(has_audio)
            .setSessionCommand(SessionCommand("nautilus.skip.fwd", Bundle.EMPTY))
            .setIconResId(R.drawable.ic_auto_skip_forward)
            .setSlots(3)
        customActions.add(skipForwardAction.build())

        val speedDownAction = CommandButton.Builder(0)
            .setEnabled(has_audio)
            .setDisplayName(NautilusApp.instance.getString(R.string.audio_player_speed_down))
            .setSessionCommand(SessionCommand("nautilus.speed.down", Bundle.EMPTY))
            .setIconResId(R.drawable.ic_auto_speed_decrease)
            .setSlots(6)
        customActions.add(speedDownAction.build())

        val speedUpAction = CommandButton.Builder(0)
            .setEnabled(has_audio)
            .setDisplayName(NautilusApp.instance.getString(R.string.audio_player_speed_up))
            .setSessionCommand(SessionCommand("nautilus.speed.up", Bundle.EMPTY))
            .setIconResId(R.drawable.ic_auto_speed_increase)
            .setSlots(6)
        customActions.add(speedUpAction.build())
    }

    companion object {
        @JvmField
        val DEFAULT_FLAGS = 0

        @JvmStatic
        fun awaitBookLoaded(title: TitleMetadata) {
            try {
                val openPath = title.openPath
                if (openPath != null) {
                    title.auxiliaryData = BookSession(null, openPath)
                }
            } catch (e: Throwable) {
                DiagnosticLog.logError(2032, e)
            }
            val manifest_timeout_ms = 2000L
            val deadline = System.currentTimeMillis() + manifest_timeout_ms
            while (title.auxiliaryData?.manifest == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)  // Delay in a loop
            }
        }

        @JvmStatic
        fun buildSessionCommands(): Player.Commands {
            val commandsBuilder = Player.Commands.Builder()
            commandsBuilder.addAll(MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS)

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

            return commandsBuilder.build()
        }

        /**
         * itemType holds the OpenSource enum name. The download status extra is present only for
         * downloaded items, so for any other item the key is missing.
         */
        fun buildItemExtras(source: OpenSource, titleId: String, isDownloaded: Boolean): Bundle {
            val mediaDescriptionExtras = Bundle().apply {
                putString("itemType", source.name)
                putString("titleId", titleId)
                if (isDownloaded) {
                    putLong("android.media.extra.DOWNLOAD_STATUS", 2L)
                }
                putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1)
            }

            return mediaDescriptionExtras
        }

        @JvmStatic
        fun buildRootHints(): MediaLibraryService.LibraryParams {
            val styleBundle = Bundle().apply {
                putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
                putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 2)
            }
            val rootHints = MediaLibraryService.LibraryParams.Builder().setExtras(styleBundle).build()
            return rootHints
        }

        /**
         * The same extras go into the metadata and the request metadata, and the cover URI is also
         * the item's URI and request media URI; every item built here is playable and not
         * browsable.
         */
        fun buildMediaItem(media_id: String, title: String, subtitle: String?, cover_uri: Uri?, extras: Bundle): MediaItem {
            val metadata = MediaMetadata.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setDescription(title)
                .setExtras(extras)
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .setArtworkUri(cover_uri)
                .setMediaType(2)
                .build()

            val requestMetadata = MediaItem.RequestMetadata.Builder()
                .setExtras(extras)
                .setMediaUri(cover_uri)
                .build()

            return MediaItem.Builder()
                .setMediaId(media_id)
                .setUri(cover_uri)
                .setMediaMetadata(metadata)
                .setRequestMetadata(requestMetadata)
                .build()
        }

        fun extractPartName(path: String): String {
            // For /Books/Part3.MP3 the result is part3, the text from the first part up to .mp3.
            // If either marker is missing, or .mp3 comes first, substring throws and the whole
            // lowercased path is returned.
            val file_name = try {
                path.lowercase(Locale.ROOT)
            } catch (e: Throwable) {
                return ""
            }
            try {
                return file_name.substring(file_name.indexOf("part"), file_name.indexOf(".mp3"))
            } catch (e: Throwable) {
                return file_name
            }
        }
    }
}
