/*
 * Stand-in for Crosswalk's resource client (the renderer is not part of this project): XWalkView
 * tells it when a page cannot be loaded.
 */
package org.xwalk.core;

public class XWalkResourceClient {

	public static final int ERROR_IO = -7;

	public XWalkResourceClient(XWalkView view) {
	}

	public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
	}
}
