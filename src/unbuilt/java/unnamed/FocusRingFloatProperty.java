/*
 * Float property over the drawable's q field: get returns it boxed, and setValue stores it and
 * invalidates the drawable so it redraws.
 */
package unnamed;

import android.util.FloatProperty;

import com.google.android.material.focus.FocusRingDrawable;

public final class FocusRingFloatProperty extends FloatProperty {
	@Override
	public final Object get(Object target) {
		return ((FocusRingDrawable) target).q;
	}

	@Override
	public final void setValue(Object target, float value) {
		FocusRingDrawable drawable = (FocusRingDrawable)target;
		drawable.q = value;
		drawable.invalidateSelf();
	}

	public FocusRingFloatProperty(String name) {
		super(name);
	}
}
