/*
 * Counts the started screens that implement SessionTrackedActivity and times a play session from
 * the first such start to the last such stop, then caches its length with Tracker. The callbacks
 * are registered once per Application through init; only onActivityStarted and onActivityStopped
 * act.
 */
package com.renratia.tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.renratia.Logging;
import com.renratia.plugin.Tracker;

/**
 * Counts the started SessionTrackedActivity screens. A play session starts when the first of them
 * starts and ends when the last one stops; its length is then cached with Tracker.
 */
public class AnalyticsSessionTracker implements Application.ActivityLifecycleCallbacks {

	private static final String TAG = AnalyticsSessionTracker.class.getSimpleName();

	private static AnalyticsSessionTracker instance;

	private final Application application;
	private int startedActivities;
	private long sessionStart;

	private AnalyticsSessionTracker(Application application) {
		this.application = application;
	}

	/**
	 * Registers the tracker with the activity's application, once per application.
	 */
	public static synchronized void init(Activity activity) {
		Application application = activity.getApplication();
		// A second call for the same application returns here, so the callbacks are not registered
		// twice; a different application gets a fresh tracker whose count starts at zero.
		if (instance != null && instance.application == application) return;
		instance = new AnalyticsSessionTracker(application);
		application.registerActivityLifecycleCallbacks(instance);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// The post-increment compares the old count, so only the step from 0 to 1 starts a
		// session; other activities never change the count.
		if (activity instanceof SessionTrackedActivity && startedActivities++ == 0) {
			sessionStart = SystemClock.elapsedRealtime();
			Logging.log(TAG, "Session started.");
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// The pre-decrement ends the session only on the step from 1 to 0; a start at 10000 ms and
		// a stop at 15000 ms caches 5000.
		if (activity instanceof SessionTrackedActivity && --startedActivities == 0) {
			long length = SystemClock.elapsedRealtime() - sessionStart;
			Logging.log(TAG, "Session ended after " + length + " ms.");
			Tracker.cacheSession(length);
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
