/*
 * Wraps an ExoPlayer so that the app's media library service sees whole-book positions and
 * durations, and a separate PlaybackState kept in playerState. Play, pause, stop and seek requests
 * are posted as tasks to the app's activity queue instead of running on the spot. The static
 * startNow, pauseNow, stopNow and seekNow methods change playerState and reach the engine through
 * private super helpers. Public fields and app-wide flags such as playRequested are shared with
 * the service and with the PlaybackListener registered on the engine.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.util.Log;

import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.audio.Milestone;
import com.brivavan.mobile.android.nautilus.audio.MilestoneAction;
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;
import com.brivavan.mobile.android.nautilus.data.TitleMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Player wrapper that keeps Nautilus' own playback state and posts the
 * actual player operations to the app's task runner.
 */
public final class NautilusMediaPlayer extends ForwardingPlayer {

	public final NautilusMediaLibraryService libraryService;
	/** The wrapped player, as the service and the listener read it. */
	public final Player player;

	/**
	 * Kept apart from the engine's own state; stopNow, pauseNow and seekNow switch on its ordinal,
	 * so they depend on the declaration order of PlaybackState.
	 */
	public PlaybackState playerState;
	public float requestedSpeed;
	public String lastSource;
	/**
	 * Set when seekNow issues a real engine seek; cleared by startNow, resetPlayer and a seek to
	 * the current position.
	 */
	public boolean seeking;
	/**
	 * Either the engine's part position at the last pause or the target of the last seek;
	 * resetPlayer sets it to 0.
	 */
	public long pausePosition;
	public boolean resumeOnPrepare;
	/**
	 * startNow cancels the old Timer before making a new one, so at most one reports at a time; a
	 * cancelled Timer cannot be rescheduled.
	 */
	public Timer playbackTimer;
	public boolean positionedStart;
	public boolean playingNextPart;
	public boolean refreshPending;

	public NautilusMediaPlayer(ExoPlayer engine, NautilusMediaLibraryService libraryService) {
		super(engine);
		this.libraryService = libraryService;
		this.player = engine;
		AppPrefs.init(NautilusApp.instance);
		SharedPreferences pref = AppPrefs.prefs;
		BookSession currentOpenbook = NautilusApp.instance.currentOpenbook;

		// An open book that is not an audiobook reads rateReadalong; an audiobook or no open book
		// reads rate; a missing key gives 1.0.
		this.requestedSpeed = pref.getFloat(currentOpenbook != null && !currentOpenbook.isAudiobook() ? "rateReadalong" : "rate", 1f);
		this.playerState = PlaybackState.STATE_IDLE;

		// Registered on the engine, not on this wrapper, so it hears the engine's own events.
		PlaybackListener listener = new PlaybackListener(this);
		engine.addListener(listener);

	}

	/**
	 * Adds a sleep-timer milestone for a positive period, otherwise clears the sleep timer.
	 */
	public final void setSleepTimer(long sleepPeriod) {
		// Zero or negative periods clear the sleep timer; a positive one becomes a sleep-timer
		// milestone whose single-element list holds the period.
		if (sleepPeriod > 0) {
			DiagnosticLog.log(Log.DEBUG, 0, "PLAYER", "set sleep timer position: " + sleepPeriod);
			Milestone sleepMilestone = new Milestone(
				"sleep-timer",
				Collections.<String>emptyList(),
				Collections.singletonList(sleepPeriod),
				0,
				new MilestoneAction(true, false, Collections.<String>emptyList(), null)
			);
			libraryService.addMilestone(sleepMilestone);
		} else {
			libraryService.clearSleepTimer();
		}
	}

	public final void adjustPlaybackSpeed(boolean resume) {
		DiagnosticLog.log(Log.DEBUG, 0, "PLAYER", "setSpeed " + requestedSpeed);
		// The posted DispatchTask of kind 1 carries only this instance and the resume flag, not
		// the speed value.
		NautilusApp.instance.activityQueue.post(new DispatchTask(1, this, resume));
	}

	public final long adjustForInterruption() {
		Player player = getWrappedPlayer();
		long pos = player.getCurrentPosition();
		BookSession currentOpenbook = NautilusApp.instance.currentOpenbook;
		// Example: an audiobook at 5000 ms returns 3000, and one at 1500 ms gives -500, which is
		// clamped to 0; other content keeps its position unchanged.
		int offset = currentOpenbook != null && currentOpenbook.isAudiobook() ?
			2000 : 0;
		if (offset > 0) {
			pos = pos - offset;
		}
		if (pos < 0) {
			pos = 0;
		}
		DiagnosticLog.log(Log.DEBUG, 0, "PLAYER", "interruption adjustment " + offset + ", curPos: " + player.getCurrentPosition() + ", newPos:" + pos);
		return pos;
	}

	public final void cancelPlaybackTimer() {
		if (playbackTimer != null) {
			DiagnosticLog.log(Log.VERBOSE, 0, "PLAYER", "stop playback timer");
			playbackTimer.cancel();
			playbackTimer.purge();
		}
	}

	public final void logPlayerEvent(String source, Integer reason) {
		Player player = getWrappedPlayer();
		try {
			// Only a playlist of more than one item or a nonzero repeat mode is logged; any
			// failure while logging is itself only logged.
			if (player.getMediaItemCount() > 1 || player.getRepeatMode() != 0) {
				String reasonString = reason != null ? ", reason: " + reason : "";
				String logString = "source: " + source + ", currentItemIndex: " + player.getCurrentMediaItemIndex() +
					", itemCount: " + player.getMediaItemCount() + ", repeatMode: " + player.getRepeatMode() + reasonString;
				DiagnosticLog.log(Log.INFO, 8888, "PLAYER", "NautilusMediaPlayer " + logString);
				// The Exception built here carries the current call stack into the report.
				DiagnosticLog.logException(logString, new Exception(source));
			}
		} catch (Throwable error) {
			DiagnosticLog.logException("", error);
		}
	}

	public final boolean hasActiveState() {
		// Every other state, such as preparing or stopped, counts as inactive.
		return playerState == PlaybackState.STATE_PREPARED ||
			playerState == PlaybackState.STATE_PAUSED ||
			playerState == PlaybackState.STATE_STARTED;
	}

	public final void handleError() {
		try {
			DiagnosticLog.log(Log.INFO, 0, "PLAYER", "onError curState: " + playerState.name());
			// pause posts its task before the EndOfTitleTask of kind 0 is posted.
			pause();
			NautilusApp.instance.activityQueue.post(new EndOfTitleTask(this, 0));
		} catch (Throwable e) {
		}
	}

	public static void updateLastPlayed() {
		try {
			List titles = (List) NautilusApp.instance.playableTitles.getValue();
			if (titles != null) {
				TitleMetadata lastPlayed = null;
				for (Object item : titles) {
					TitleMetadata currentTitle = NautilusApp.instance.currentTitle;
					// With no current title the compared id is null, so the first item with a null
					// id would match; only that first match gets the current time.
					if (Objects.equals(((TitleMetadata) item).id, currentTitle != null ? currentTitle.id : null)) {
						lastPlayed = (TitleMetadata) item;
						break;
					}
				}
				if (lastPlayed != null) {
					lastPlayed.accessTime = new Date();
				}
			}
		} catch (Throwable ignored) {
		}
	}

	// region Player functions

	@Override
	public final void setMediaItems(List mediaItems) {
		try {
			// A failure goes to handleError, which pauses and posts an EndOfTitleTask, and is
			// logged instead of reaching the caller; setMediaItem and replaceMediaItem do the
			// same.
			super.setMediaItems(mediaItems);
		} catch (Throwable error) {
			handleError();
			DiagnosticLog.log(Log.WARN, 0, "PLAYER", "setMediaItems error " + error.getMessage());
		}
	}

	@Override
	public final void setMediaItem(MediaItem mediaItem) {
		try {
			super.setMediaItem(mediaItem);
			logPlayerEvent("setMediaItem", null);
		} catch (Throwable error) {
			handleError();
			DiagnosticLog.log(Log.WARN, 0, "PLAYER", "setMediaItem error " + error.getMessage());
		}
	}

	@Override
	public final void setMediaItems(List mediaItems, int startIndex, long startPositionMs) {
		try {
			super.setMediaItems(mediaItems, startIndex, startPositionMs);
		} catch (Throwable error) {
			handleError();
			DiagnosticLog.log(Log.WARN, 0, "PLAYER", "setMediaItems error " + error.getMessage());
		}
	}

	@Override
	public final void addMediaItems(List mediaItems) {
		// Errors from adding items are not caught and reach the caller.
		super.addMediaItems(mediaItems);
		logPlayerEvent("addMediaItems", null);
	}

	@Override
	public final void addMediaItems(int index, List mediaItems) {
		super.addMediaItems(index, mediaItems);
		logPlayerEvent("addMediaItemsIndex", null);
	}

	@Override
	public final void replaceMediaItem(int index, MediaItem mediaItem) {
		try {
			super.replaceMediaItem(index, mediaItem);
		} catch (Throwable error) {
			handleError();
			DiagnosticLog.log(Log.WARN, 0, "PLAYER", "replaceMediaItem error " + error.getMessage());
		}
	}

	@Override
	public final synchronized void play() {
		// An absent or expired open book turns this play into a stop, via startIfReady.
		startIfReady();
	}

	/**
	 * Position across the whole title: the start offset of the current part plus
	 * the position within that part, or 0 when no openbook or part is available.
	 */
	@Override
	public final long getCurrentPosition() {
		Player player = getWrappedPlayer();
		BookSession currentOpenbook = NautilusApp.instance.currentOpenbook;
		long cumulativePos;
		if (currentOpenbook != null) {
			long partPos = player.getCurrentPosition();
			ArrayList playlistItems = currentOpenbook.spine;
			// Example: startOffset 600000 plus part position 12000 gives 612000; a null spine or a
			// spineIndex at or past its size gives 0.
			cumulativePos = playlistItems != null && playlistItems.size() > currentOpenbook.spineIndex ?
				((PlaylistItem) playlistItems.get(currentOpenbook.spineIndex)).startOffset + partPos : 0;
		} else {
			cumulativePos = 0;
		}

		try {
			// Only a jump of more than 1000 ms since the last call or a state change is logged;
			// both fields update on every call.
			if (Math.abs(cumulativePos - lastCumulativePosition) > 1000 ||
				lastReportedState != playerState) {
				DiagnosticLog.log(Log.DEBUG, 0, "PLAYER", "getCurrentPosition cumulativePos: " + cumulativePos + " partPos: " + player.getCurrentPosition() + " playerState: " + playerState.name());
			}
			lastCumulativePosition = cumulativePos;
			lastReportedState = playerState;
		} catch (Throwable error) {
			DiagnosticLog.logException("", error);
		}
		return cumulativePos;
	}

	public long lastCumulativePosition;
	public PlaybackState lastReportedState;

	@Override
	public final void seekTo(long positionMs) {
		NautilusApp.instance.activityQueue.post(new SeekTask(positionMs, this));
	}

	@Override
	public final long getDuration() {
		BookSession currentOpenbook = NautilusApp.instance.currentOpenbook;
		// Whole-book duration rather than the engine's part duration; 0 with no open book.
		return currentOpenbook != null ? currentOpenbook.duration : 0;
	}

	public final synchronized void startIfReady() {
		BookSession openbook = NautilusApp.instance.currentOpenbook;
		if (openbook != null && !openbook.isExpired()) {
			NautilusApp.instance.activityQueue.post(new EndOfTitleTask(this, 1));
		} else {
			DiagnosticLog.log(Log.WARN, 0, "PLAYER",
				"start canceled; openbook null: " + (openbook == null) + "; expired: " +
					(openbook != null && openbook.isExpired()) + "; currentState: " + playerState);
			stop();
		}
	}

	@Override
	public final synchronized void stop() {
		NautilusApp.instance.activityQueue.post(new EndOfTitleTask(this, 3));
	}

	// The switches below work on PlaybackState ordinals.
	public static final void stopNow(NautilusMediaPlayer mediaPlayer) {
		DiagnosticLog.log(Log.DEBUG, 0, "PLAYER", "stop " + mediaPlayer.playerState.name());
		mediaPlayer.cancelPlaybackTimer();
		BookSession currentOpenbook = NautilusApp.instance.currentOpenbook;
		if (currentOpenbook != null && currentOpenbook.isAudiobook()) {
			// Audiobooks log their position to the service before the engine is stopped and
			// cleared.
			mediaPlayer.libraryService.logPrestopPosition();
		}
		try {
			switch (mediaPlayer.playerState.ordinal()) {
				// Ordinals 2 and 6 leave the player as it is; 3, 4, 5, 7 and 8 stop and reset it;
				// any other ordinal is treated as an error.
				case 2:
				case 6:
					break;
				case 3:
				case 4:
				case 5:
				case 7:
				case 8:
					mediaPlayer.playerState = PlaybackState.STATE_STOPPED;
					mediaPlayer.superStop();
					mediaPlayer.resetPlayer();
					// Cleared so the next prepare sets playWhenReady false unless a play is
					// requested again.
					NautilusApp.instance.playRequested = false;
					break;
				default:
					mediaPlayer.handleError();
					break;
			}
		} catch (Throwable error) {
			DiagnosticLog.logError(1231, error);
		}
		// Runs whether the switch stopped, skipped or failed.
		NautilusApp.instance.updateWidgets();
	}

	@Override
	public final synchronized void prepare() {
		DiagnosticLog.log(Log.VERBOSE, 0, "PLAYER", "prepare " + playerState);
		// Without a current item nothing happens and playerState keeps its old value.
		if (getWrappedPlayer().getCurrentMediaItem() != null) {
			MediaItem currentMediaItem = getWrappedPlayer().getCurrentMediaItem();
			BaseBundle extra = null;
			if (currentMediaItem != null && currentMediaItem.mediaMetadata != null) {
				extra = currentMediaItem.mediaMetadata.extras;
			}
			// Request metadata extras are the fallback when media metadata has no extras; their
			// titleId picks the title.
			if (extra == null) {
				MediaItem fallbackItem = getWrappedPlayer().getCurrentMediaItem();
				if (fallbackItem != null && fallbackItem.requestMetadata != null) {
					extra = fallbackItem.requestMetadata.extras;
				}
			}
			String titleId = extra != null ? extra.getString("titleId") : null;
			TitleMetadata nextTitle = NautilusApp.instance.findTitle(titleId);
			// A found title becomes current when there is none yet or it differs. Listeners hear
			// only of a real change.
			TitleMetadata currentTitle = NautilusApp.instance.currentTitle;
			if (nextTitle != null && !Objects.equals(nextTitle.id, currentTitle != null ? currentTitle.id : null)) {
				NautilusApp.instance.setCurrentTitle(nextTitle);
				TitleChangeListener titleChangeListener = NautilusApp.instance.titleChangeListener;
				if (titleChangeListener != null) {
					titleChangeListener.onTitleChanged();
				}
			}

			// Set from playRequested before super.prepare, so the engine plays on its own once
			// ready only if a play was requested.
			setPlayWhenReady(NautilusApp.instance.playRequested);
			playerState = PlaybackState.STATE_PREPARING;
			DiagnosticLog.log(Log.DEBUG, 0, "PLAYER", "prepare " + (NautilusApp.instance.currentTitle != null ? NautilusApp.instance.currentTitle.format : null) + " playWhenReady: " + getWrappedPlayer().getPlayWhenReady() + ", type: " + (extra != null ? extra.getString("itemType", "") : null));
			super.prepare();
		}
	}

	@Override
	public final synchronized void pause() {
		NautilusApp.instance.activityQueue.post(new EndOfTitleTask(this, 2));
	}

	public static final void pauseNow(NautilusMediaPlayer mediaPlayer) {
		Player player = mediaPlayer.getWrappedPlayer();
		try {
			// Cleared before the state check, so even a pause that returns early leaves
			// playRequested false.
			NautilusApp.instance.playRequested = false;
			// Only ordinal 7 goes on to pause; 3 returns silently, and every other ordinal logs
			// and returns.
			switch (mediaPlayer.playerState.ordinal()) {
				case 3:
					return;
				case 7:
					break;
				default:
					DiagnosticLog.log(Log.DEBUG, 0, "PLAYER", "pause: " + mediaPlayer.playerState.name());
					return;
			}
		} catch (Exception error) {
			DiagnosticLog.logError(1234, error);
			return;
		}
		try {
			DiagnosticLog.log(Log.DEBUG, 0, "PLAYER", "pause cumulativePosition: " + mediaPlayer.getCurrentPosition() + "; componentPosition: " + player.getCurrentPosition() + "; requestedSpeed: " + mediaPlayer.requestedSpeed + "; playerSpeed: " + player.getPlaybackParameters().speed);
		} catch (Throwable ignored) {
		}
		try {
			mediaPlayer.playerState = PlaybackState.STATE_PAUSED;
			mediaPlayer.superPause();
			// Read from the engine after it pauses, so this is the part position, not the
			// cumulative one.
			mediaPlayer.pausePosition = player.getCurrentPosition();
			mediaPlayer.cancelPlaybackTimer();
			NautilusApp.instance.updateWidgets();
			mediaPlayer.libraryService.reportPlayerState();
		} catch (Exception error) {
			DiagnosticLog.logError(1234, error);
		}
	}

	public static final void seekNow(long positionMs, NautilusMediaPlayer mediaPlayer) {
		Player player = mediaPlayer.getWrappedPlayer();
		DiagnosticLog.log(Log.DEBUG, 0, "PLAYER", String.format("seekTo: %s, currentState: %s, componentPosition: %s", positionMs, mediaPlayer.playerState, player.getCurrentPosition()));

		// Ordinal 0 skips the switch and seeks like 2, 3, 4, 5 and 7; 6 is ignored, and other
		// ordinals are errors.
		int ordinal = mediaPlayer.playerState.ordinal();
		if (ordinal != 0) {
			switch (ordinal) {
				case 2:
				case 3:
				case 4:
				case 5:
				case 7:
					break;
				case 6:
					DiagnosticLog.log(Log.VERBOSE, 0, "PLAYER", "seek ignored while preparing.");
					return;
				default:
					DiagnosticLog.log(Log.WARN, 0, "PLAYER", "seek error. playerState: " + mediaPlayer.playerState.name());
					mediaPlayer.handleError();
					return;
			}
		}

		// Example: -300 becomes 0; if the engine is already at 0, no seek is issued.
		if (positionMs < 0)
			positionMs = 0;
		mediaPlayer.pausePosition = positionMs;
		// Compared with the engine's part position, not with the cumulative getCurrentPosition of
		// this wrapper.
		if (positionMs != player.getCurrentPosition()) {
			mediaPlayer.seeking = true;
			DiagnosticLog.log(Log.DEBUG, 0, "PLAYER", "seekTo: " + mediaPlayer.pausePosition);
			mediaPlayer.libraryService.reportPlayerState();
			mediaPlayer.superSeekTo(mediaPlayer.pausePosition);
		} else {
			mediaPlayer.seeking = false;
			// A seek to where the engine already is counts as done, so a requested play from
			// PAUSED or PREPARED starts now.
			if (NautilusApp.instance.playRequested && (mediaPlayer.playerState == PlaybackState.STATE_PAUSED ||
				mediaPlayer.playerState == PlaybackState.STATE_PREPARED)) {
				mediaPlayer.startIfReady();
			}
		}
	}

	@Override
	public final Player.Commands getAvailableCommands() {
		// The numbers are Player command codes: ten are removed from the engine's set and four are
		// added afterwards, so those four are offered even if the engine lacks them.
		Player.Commands commands = getWrappedPlayer().getAvailableCommands();
		Player.Commands.Builder builder = new Player.Commands.Builder();
		builder.addAll(commands);
		builder.remove(17);
		builder.remove(5);
		builder.remove(7);
		builder.remove(9);
		builder.remove(6);
		builder.remove(8);
		builder.remove(11);
		builder.remove(12);
		builder.remove(15);
		builder.remove(14);
		builder.add(1);
		builder.add(16);
		builder.add(20);
		builder.add(31);
		return builder.build();
	}

	/**
	 * These reach ForwardingPlayer directly; the overridden pause, seekTo, stop and play would
	 * only post new tasks.
	 */
	private void superPause() {
		super.pause();
	}

	private void superSeekTo(long positionMs) {
		super.seekTo(positionMs);
	}

	private void superStop() {
		super.stop();
	}

	private void superPlay() {
		super.play();
	}

	/**
	 * Starts the wrapped player, then reports the position every second while started and checks
	 * the milestones again. While preparing, the start waits for READY, which starts the player
	 * as playRequested asks.
	 */
	public static final void startNow(final NautilusMediaPlayer mediaPlayer) {
		DiagnosticLog.log(Log.DEBUG, 0, "PLAYER", "start " + mediaPlayer.playerState.name());
		if (mediaPlayer.playerState == PlaybackState.STATE_PREPARING) {
			NautilusApp.instance.playRequested = true;
			return;
		}
		mediaPlayer.playerState = PlaybackState.STATE_STARTED;
		mediaPlayer.seeking = false;
		mediaPlayer.superPlay();
		mediaPlayer.cancelPlaybackTimer();
		mediaPlayer.playbackTimer = new Timer();
		// First run after 1000 ms, then every 1000 ms until cancelPlaybackTimer, which pauseNow
		// and stopNow call.
		mediaPlayer.playbackTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The Timer thread only posts; reportPlayerState runs on the app handler's thread.
				NautilusApp.instance.handler.post(new Runnable() {
					@Override
					public void run() {
						mediaPlayer.libraryService.reportPlayerState();
					}
				});
			}
		}, 1000L, 1000L);
		// A null milestone manager just skips the reschedule.
		if (mediaPlayer.libraryService.milestoneManager != null) {
			mediaPlayer.libraryService.milestoneManager.reschedule();
		}
		updateLastPlayed();
		NautilusApp.instance.updateWidgets();
		// Reports right away instead of waiting for the first tick.
		mediaPlayer.libraryService.reportPlayerState();
	}

	/**
	 * Clears the stopped player's items and the wrapper's seek and path state.
	 */
	public final void resetPlayer() {
		getWrappedPlayer().clearMediaItems();
		seeking = false;
		pausePosition = 0;
		lastSource = null;
	}

	/**
	 * Prepares the open book again at its saved position and plays it once prepared.
	 */
	public final void restore() {
		NautilusApp.instance.playRequested = true;
		libraryService.prepareBook(NautilusApp.instance.currentOpenbook, OpenSource.RESUME);
	}

	public final void setPositionedStart(boolean positionedStart) {
		this.positionedStart = positionedStart;
	}

	// endregion
}
