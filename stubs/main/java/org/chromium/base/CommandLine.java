/*
 * Stand-in for the command line of Crosswalk's renderer (not part of this project): it keeps the
 * switches it is given.
 */
package org.chromium.base;

public class CommandLine {

	private static String[] switches;

	public static boolean isInitialized() {
		return switches != null;
	}

	public static void init(String[] args) {
		switches = args.clone();
	}
}
