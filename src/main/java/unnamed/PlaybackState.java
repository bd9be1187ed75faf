package unnamed;

/**
 * The player wrapper's own playback state. The switches in NautilusMediaPlayer and the media service
 * read the ordinals: 2 stopped, 3 paused, 5 prepared, 6 preparing, 7 started; 0, 1, 4 and 8 are the
 * idle, error, completed and end states. Keep the order.
 */
public enum PlaybackState {
    STATE_IDLE,
    STATE_ERROR,
    STATE_STOPPED,
    STATE_PAUSED,
    STATE_PLAYBACK_COMPLETED,
    STATE_PREPARED,
    STATE_PREPARING,
    STATE_STARTED,
    STATE_END
}
