/*
 * A CoordinatorLayout with a yFraction property that places the view vertically as a fraction of
 * its own height, offset by its top padding.
 */
package com.brivavan.mobile.android.nautilus.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class AuthCoordinatorLayout extends CoordinatorLayout {
    /**
     * -1 means the padding is not yet captured; the first getAdjustment call caches getPaddingTop,
     * so later padding changes are ignored.
     */
    public int topInset = -1;

    public AuthCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int getAdjustment() {
        if (topInset < 0) {
            try {
                topInset = getPaddingTop();
            }
            catch (Throwable t) {
                topInset = 0;
            }
        }
        return topInset;
    }

    public float getYFraction() {
        return getHeight() > 0 ? ((getTranslationY() - getAdjustment()) / (float) getHeight()) : 0f;
    }

    public void setYFraction(float fraction) {
        final int height = getHeight();
        final float resting = -9999f; // offscreen
        // For example, height 1000, padding 50 and fraction 0.5 give 550, and getYFraction returns
        // (550 - 50) / 1000 = 0.5. With zero height the view moves to -9999.
        final float translation = height > 0 ? (fraction * (float) height) + getAdjustment() : resting;
        setTranslationY(translation);
    }
}
