/*
 * Abstract task base that passes 0 to BaseTask; defaultFlags is fixed at 0.
 */
package unnamed;

public abstract class FlaggedTask extends BaseTask implements TaskMarker {
    public static final int defaultFlags;
    static {
        defaultFlags = 0;
    }

    protected FlaggedTask() {
        super(0);
    }
}
