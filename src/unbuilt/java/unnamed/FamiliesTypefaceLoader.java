/*
 * Creates a Typeface from a single family object through Typeface's declared static method
 * createFromFamiliesWithDefault, called by reflection.
 */
package unnamed;

import android.graphics.Typeface;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class FamiliesTypefaceLoader extends ReflectiveTypefaceLoader {

	@Override
	public final Method findCreateMethod(Class familyClass) throws NoSuchMethodException {
		// The first parameter is a familyClass array type, taken from a one-element array's class.
		Method method = Typeface.class.getDeclaredMethod("createFromFamiliesWithDefault", Array.newInstance(familyClass, 1).getClass(), String.class, Integer.TYPE, Integer.TYPE);
		method.setAccessible(true);
		return method;
	}

	@Override
	public final Typeface createTypeface(Object family) {
		try {
			Object families = Array.newInstance(familyClass, 1);
			Array.set(families, 0, family);
			// Passes the family in a one-element array, along with sans-serif and -1 twice; on a
			// reflection failure it returns null after ReflectionErrors.handle.
			return (Typeface) createMethod.invoke(null, families, "sans-serif", -1, -1);
		} catch (IllegalAccessException | InvocationTargetException e) {
			ReflectionErrors.handle(e);
		}

		return null;
	}
}
