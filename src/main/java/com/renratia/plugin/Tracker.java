package com.renratia.plugin;

import com.renratia.Logging;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches play sessions until sendCachedData sends them. The project names no tracking service, so
 * they are sent to the log.
 */
public class Tracker {

	private static final String TAG = Tracker.class.getSimpleName();

	private static final List<Long> cachedSessions = new ArrayList<Long>();

	public static synchronized void cacheSession(long lengthMillis) {
		cachedSessions.add(lengthMillis);
	}

	/**
	 * Sends every cached session, then empties the cache.
	 */
	public static synchronized void sendCachedData() {
		for (Long length : cachedSessions) {
			Logging.log(TAG, "Session length: " + length + " ms");
		}
		cachedSessions.clear();
	}
}
