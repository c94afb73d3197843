package com.renratia.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.renratia.Logging;

/**
 * An image shown over the Unity view. Subclasses create the tile on first show.
 */
public abstract class Tile {

	protected Activity activity;
	protected ImageView tile;
	protected boolean activityIsAlive = true;

	protected boolean tileIsVisible() {
		return tile != null && tile.getVisibility() == View.VISIBLE;
	}

	protected void logState(String tag) {
		Logging.log(tag, "activityIsAlive: " + activityIsAlive + ", tileIsVisible: " + tileIsVisible());
	}
}
