package com.renratia.utils;

import android.content.Context;

/**
 * Looks resources up by name in the app's own package, so the plug-in needs no generated R class.
 */
public class ResourceUtil {

	public enum DefType {
		bool, drawable, id, layout, style
	}

	/**
	 * Returns 0 when no resource of that name and type exists.
	 */
	public static int getResourceIdentifier(Context context, String name, DefType defType) {
		return context.getResources().getIdentifier(name, defType.name(), context.getPackageName());
	}

	/**
	 * A missing bool resource reads as false.
	 */
	public static boolean getResourceBoolean(Context context, String name) {
		int id = getResourceIdentifier(context, name, DefType.bool);
		return id != 0 && context.getResources().getBoolean(id);
	}
}
