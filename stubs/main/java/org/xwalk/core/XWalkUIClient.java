/*
 * Stand-in for Crosswalk's UI client (the renderer is not part of this project): XWalkView tells
 * it when a page load starts and stops.
 */
package org.xwalk.core;

public class XWalkUIClient {

	public enum LoadStatus {
		FINISHED, FAILED, CANCELLED
	}

	public XWalkUIClient(XWalkView view) {
	}

	public void onPageLoadStarted(XWalkView view, String url) {
	}

	public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
	}
}
