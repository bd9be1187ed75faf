/*
 * Animator listener that only keeps a PointAnimator and overrides no adapter callbacks.
 */
package unnamed;

import android.animation.AnimatorListenerAdapter;

public final class ChangeBoundsListener extends AnimatorListenerAdapter {
	private final PointAnimator mViewBounds;

	public ChangeBoundsListener(PointAnimator bounds) {
		mViewBounds = bounds;
	}
}
