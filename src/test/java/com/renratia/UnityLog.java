package com.renratia;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/**
 * What the Unity player stand-in was told in this test, one line a call.
 */
public final class UnityLog {

	public static List<String> calls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			calls.add(item.msg);
		}
		return calls;
	}

	public static String message(String gameObject, String method, String message) {
		return "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")";
	}
}
