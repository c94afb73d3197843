package com.renratia;

import android.util.Log;

import com.renratia.tocaschool.BuildConfig;

/**
 * Log helpers used by every part of the plug-in. Messages go to android.util.Log.
 */
public class Logging {

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logWarning(String tag, String message) {
		Log.w(tag, message);
	}

	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}

	public static void logError(String tag, String message, Throwable throwable) {
		Log.e(tag, message, throwable);
	}

	public static boolean isDebuggingEnabled() {
		return BuildConfig.DEBUG;
	}
}
