/*
 * Stand-in for Crosswalk's preferences (the renderer is not part of this project): it logs the
 * values it is given.
 */
package org.xwalk.core;

import android.util.Log;

public class XWalkPreferences {

	public static void setValue(String key, boolean enabled) {
		Log.i("XWalkPreferences", key + " = " + enabled);
	}
}
