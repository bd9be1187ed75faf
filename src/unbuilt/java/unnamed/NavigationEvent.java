/*
 * Immutable value describing one navigation sample: swipe edge, progress, touch position and frame
 * time. Equality, hashing and the text form all cover the same five fields.
 */
package unnamed;

public final class NavigationEvent {

    public final float progress;

    public final int swipeEdge;

    public final long frameTimeMillis;

    public final float touchX;

    public final float touchY;

    public NavigationEvent(int swipeEdge, float progress, float touchX, float touchY, long frameTimeMillis) {
        this.swipeEdge = swipeEdge;
        this.progress = progress;
        this.touchX = touchX;
        this.touchY = touchY;
        this.frameTimeMillis = frameTimeMillis;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {

            return true;
        }

        // The exact-class test makes an event unequal to null and to any object of another type.
        if (other == null || NavigationEvent.class != other.getClass()) {

            return false;
        }

        NavigationEvent other2 = (NavigationEvent) other;

        // Fields are compared in the order touchX, touchY, progress, swipeEdge, frameTimeMillis,
        // and the method returns false at the first difference.
        if (!(touchX == other2.touchX)) {

            return false;
        }

        if (!(touchY == other2.touchY)) {

            return false;
        }

        if (!(progress == other2.progress)) {

            return false;
        }

        if (!(swipeEdge == other2.swipeEdge)) {

            return false;
        }

        return frameTimeMillis == other2.frameTimeMillis;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier fold over the same fields in the order equals uses, so events
        // built from the same values hash alike.
        return (((((((Float.hashCode(touchX) * 31) + Float.hashCode(touchY)) * 31) + Float.hashCode(progress)) * 31) + Integer.hashCode(swipeEdge)) * 31) + Long.hashCode(frameTimeMillis);
    }

    @Override
    public final String toString() {
        return "NavigationEvent(touchX=" + touchX + ", touchY=" + touchY + ", progress=" + progress + ", swipeEdge=" + swipeEdge + ", frameTimeMillis=" + frameTimeMillis + ")";
    }
}
