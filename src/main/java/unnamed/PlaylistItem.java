package unnamed;

/**
 * One audio part of an open book's spine: its path (relative to the book's basePath), its
 * duration and where it starts in the whole book (ms).
 */
public final class PlaylistItem {
    public String path;
    public long duration;
    public long startOffset;

    public PlaylistItem() {
    }
}
