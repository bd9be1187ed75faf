package unnamed;

/**
 * Told when the player moves on to another title.
 */
public interface TitleChangeListener {
    void onTitleChanged();
}
