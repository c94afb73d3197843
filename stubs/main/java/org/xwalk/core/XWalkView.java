/*
 * Stand-in for Crosswalk's web view (the renderer is not part of this project). It renders
 * nothing: load() reads the page with java.net.URL and reports the outcome to its clients through
 * the main looper, as the real view does.
 */
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.net.URL;

public class XWalkView extends FrameLayout {

	private static final String TAG = "XWalkView";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private XWalkUIClient uiClient;
	private XWalkResourceClient resourceClient;

	public XWalkView(Context context, Activity activity) {
		super(context);
	}

	public void setUIClient(XWalkUIClient client) {
		uiClient = client;
	}

	public void setResourceClient(XWalkResourceClient client) {
		resourceClient = client;
	}

	/**
	 * This stub only logs the name, whereas the real Crosswalk view exposes the object's annotated
	 * methods to the page.
	 */
	public void addJavascriptInterface(Object object, String name) {
		Log.i(TAG, "Interface added for the page: " + name);
	}

	/**
	 * Unlike the real view, this stub reads the page on the calling thread and ignores content;
	 * only the start and stop callbacks go through the main looper.
	 */
	public void load(final String url, String content) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (uiClient != null) uiClient.onPageLoadStarted(XWalkView.this, url);
			}
		});
		XWalkUIClient.LoadStatus status = XWalkUIClient.LoadStatus.FINISHED;
		String error = null;
		try {
			InputStream in = new URL(url).openStream();
			long length = 0;
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1; ) length += read;
			in.close();
			Log.i(TAG, "Loaded " + length + " bytes from " + url);
		} catch (Exception e) {
			status = XWalkUIClient.LoadStatus.FAILED;
			error = String.valueOf(e);
		}
		final XWalkUIClient.LoadStatus finalStatus = status;
		final String description = error;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (description != null && resourceClient != null) {
					resourceClient.onReceivedLoadError(XWalkView.this, XWalkResourceClient.ERROR_IO, description, url);
				}
				if (uiClient != null) uiClient.onPageLoadStopped(XWalkView.this, url, finalStatus);
			}
		});
	}

	public void clearCache(boolean includeDiskFiles) {
	}

	public void onShow() {
	}

	public void onHide() {
	}

	public void pauseTimers() {
	}

	public void resumeTimers() {
	}

	public void onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
