package unnamed;

/**
 * A chapter or bookmark of an open book: a title at a position in one spine item.
 */
public final class ChapterMark {
    public String title;
    public int spineIndex;
    public long positionMillis;
    public String path;

    public ChapterMark() {
    }
}
