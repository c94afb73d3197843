/*
 * Stand-in for the Adjust attribution SDK (an ad service, not part of this project). Nothing in
 * the project starts the SDK, so it is never enabled.
 */
package com.adjust.sdk;

public class Adjust {

	public static boolean isEnabled() {
		return false;
	}

	public static void onPause() {
	}

	public static void onResume() {
	}
}
