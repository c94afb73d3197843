/*
 * Stand-in for the Unity engine's player (the engine is not part of this project). It renders
 * nothing: it logs under the tag "Unity" what the Android side tells it, messages to the game's
 * scripts included, so a run shows what the game heard.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	private static final String TAG = "Unity";

	public static Activity currentActivity;

	private final Bundle settings = new Bundle();

	public UnityPlayer(Context context) {
		super(context);
		currentActivity = (Activity) context;
		Log.i(TAG, "UnityPlayer created for " + context.getClass().getSimpleName());
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
	}

	/** The player settings; none are set, so every reader gets its default. */
	public Bundle getSettings() {
		return settings;
	}

	public void init(int glesMode, boolean trueColor8888) {
		Log.i(TAG, "init(gles_mode=" + glesMode + ")");
	}

	public View getView() {
		return this;
	}

	public void pause() {
		Log.i(TAG, "pause()");
	}

	public void resume() {
		Log.i(TAG, "resume()");
	}

	public void quit() {
		Log.i(TAG, "quit()");
	}

	public void configurationChanged(Configuration config) {
		Log.i(TAG, "configurationChanged(" + config.orientation + ")");
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "windowFocusChanged(" + hasFocus + ")");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown(" + keyCode + ")");
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyUp(" + keyCode + ")");
		return true;
	}
}
