package unnamed;

import java.util.Comparator;

/**
 * Kind 5: orders bookmarks by spine item, then by position in it.
 */
public final class MarkComparator implements Comparator<ChapterMark> {
    public final int kind;

    public MarkComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(ChapterMark a, ChapterMark b) {
        if (a.spineIndex != b.spineIndex) {
            return Integer.compare(a.spineIndex, b.spineIndex);
        }
        return Long.compare(a.positionMillis, b.positionMillis);
    }
}
