package unnamed;

/**
 * Where playback of an open book starts: the spine item and the position within it.
 */
public final class StartPosition {
    public final int spineIndex;
    public final long positionMs;

    public StartPosition(int spineIndex, long positionMs) {
        this.spineIndex = spineIndex;
        this.positionMs = positionMs;
    }
}
