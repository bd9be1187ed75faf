package unnamed;

/**
 * Where a request to play an open book comes from. The name is carried as the "itemType" extra of
 * a media item, and the media source factory picks the source by it.
 */
public enum OpenSource {
    SHELL,
    BIFOCAL,
    PREPARE,
    RESUME,
    CHAPTER,
    BOOKMARK
}
