package unnamed;

/**
 * The text shown to the user when a milestone with this notice is reached.
 */
public final class MilestoneNotice {
    public final String message;

    public MilestoneNotice(String message) {
        this.message = message;
    }
}
