/*
 * Animatable property whose behaviour is picked by mode. Mode 5 reads and writes a view's
 * transition alpha, modes 2 to 4 set a view's bounds from a point, and modes 0 and 1 feed a
 * PointAnimator's top-left and bottom-right corners. Any other mode gets and sets the view's clip
 * bounds. Only mode 5 and the default return a value from get; modes 0 to 4 return null.
 */
package unnamed;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Property;
import android.view.View;

public final class TransitionProperty extends Property {
    /**
     * Fixed at construction, so each instance always takes the same branch in get and set.
     */
    public final int mode;
    public TransitionProperty(Class type, String name, int mode) {
        super(type, name);
        this.mode = mode;
    }

    @Override
    public final Object get(Object object) {
        switch (mode) {
            case 5:
                View view = (View)object;
                return TransitionUtils.impl.getTransitionAlpha(view);
            default:
                View view6 = (View)object;
                Rect rect = view6.getClipBounds();
                return rect;
            case 0:
                PointAnimator pointAnimatorStart = (PointAnimator)object;
                return null;
            case 1:
                PointAnimator pointAnimatorEnd = (PointAnimator)object;
                return null;
            case 2:
                View view3 = (View)object;
                return null;
            case 4:
                View view5 = (View)object;
                return null;
            case 3:
                View view4 = (View)object;
                return null;
        }
    }

    @Override
    public final void set(Object object, Object value) {
        switch (mode) {
            case 5:
                View view = (View)object;
                // Unboxing means a null value throws NullPointerException.
                float transitionAlpha = (Float)value;
                TransitionUtils.impl.setTransitionAlpha(view, transitionAlpha);
                return;
            default:
                View view6 = (View)object;
                Rect clipBounds = (Rect)value;
                view6.setClipBounds(clipBounds);
                return;
            case 0:
                PointAnimator startAnimator = (PointAnimator)object;
                PointF value1 = (PointF)value;
                // Math.round rounds halves upward, so 10.5 becomes 11.
                startAnimator.left = Math.round(value1.x);
                startAnimator.top = Math.round(value1.y);
                int startCount = startAnimator.topLeftCalls + 1;
                startAnimator.topLeftCalls = startCount;
                // Bounds are applied only once both corners have been set equally often. Example:
                // a top-left set makes the counts 1 and 0, so nothing is applied; the next
                // bottom-right set makes them 1 and 1, applies all four edges and resets both
                // counts to 0.
                if (startCount == startAnimator.bottomRightCalls) {
                    TransitionUtils.setLeftTopRightBottom(startAnimator.view, startAnimator.left, startAnimator.top, startAnimator.right, startAnimator.bottom);
                    startAnimator.topLeftCalls = 0;
                    startAnimator.bottomRightCalls = 0;
                }
                return;
            case 1:
                PointAnimator endAnimator = (PointAnimator)object;
                PointF value2 = (PointF)value;
                endAnimator.right = Math.round(value2.x);
                endAnimator.bottom = Math.round(value2.y);
                int endCount = endAnimator.bottomRightCalls + 1;
                endAnimator.bottomRightCalls = endCount;
                // Mirror of the top-left case, so whichever corner arrives second applies the
                // bounds.
                if (endAnimator.topLeftCalls == endCount) {
                    TransitionUtils.setLeftTopRightBottom(endAnimator.view, endAnimator.left, endAnimator.top, endAnimator.right, endAnimator.bottom);
                    endAnimator.topLeftCalls = 0;
                    endAnimator.bottomRightCalls = 0;
                }
                return;
            case 2:
                View view3 = (View)object;
                PointF value3 = (PointF)value;
                // Keeps left and top and moves only the bottom-right corner, so the size changes.
                TransitionUtils.setLeftTopRightBottom(view3, view3.getLeft(), view3.getTop(), Math.round(value3.x), Math.round(value3.y));
                return;
            case 4:
                View view5 = (View)object;
                PointF value5 = (PointF)value;
                int i = Math.round(value5.x);
                int i2 = Math.round(value5.y);
                // Moves the view without resizing it: the point (10.4, 20.6) on a 100x50 view
                // gives bounds 10, 21, 110, 71.
                TransitionUtils.setLeftTopRightBottom(view5, i, i2, view5.getWidth() + i, view5.getHeight() + i2);
                return;
            case 3:
                View view4 = (View)object;
                PointF value4 = (PointF)value;
                // Moves the top-left corner while keeping right and bottom, so the size changes.
                TransitionUtils.setLeftTopRightBottom(view4, Math.round(value4.x), Math.round(value4.y), view4.getRight(), view4.getBottom());
                return;
        }
    }
}
