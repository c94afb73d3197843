/*
 * Shows and hides a small image button at the top-left of the current Unity activity, and a tap on
 * it sends a message to Unity. ShowParentsTile builds the ImageView on the UI thread on its first
 * call and attaches it to the parent of the leaf view found under the content root. Later calls
 * only make it visible again. HideParentsTile sets it to GONE. Both methods first check
 * activityIsAlive and tileIsVisible from Tile.
 */
package com.renratia.parents;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.renratia.Logging;
import com.renratia.utils.ResourceUtil;
import com.renratia.utils.ResourceUtil.DefType;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;
import com.renratia.view.Tile;
import com.unity3d.player.UnityPlayer;

public class ParentsTile extends Tile {

	private static final String TAG = ParentsTile.class.getSimpleName();

	boolean clickable = true;
	private long lastClick = System.currentTimeMillis();
	private String url;

	public ParentsTile(Activity activity) {

		// The tile always binds to UnityPlayer.currentActivity rather than the passed activity.
		this.activity = UnityPlayer.currentActivity;
		this.url = null;
	}

	@SuppressLint("RtlHardcoded")
	public void ShowParentsTile() {
		Logging.log(TAG, "ParentsTile.ShowParentsTile(): ShowParentsTile called.");

		// When the activity is gone or the tile is already showing, nothing is posted and the Tile
		// state is logged instead.
		if (activityIsAlive && !tileIsVisible()) 
		{
			// Views may only be touched on the UI thread, so creation and the visibility change
			// are posted there.
			this.activity.runOnUiThread(new Runnable() { 
				@Override
				public void run() {

					Logging.log(TAG, "ParentsTile.ShowParentsTile(): Adding tile to root view.");

					// The view is built only once and kept in tile, so later calls skip straight
					// to setVisibility.
					if(tile == null)
					{
						Logging.log(TAG, "ParentsTile.ShowParentsTile(): Initializing tile: "+ url);
						tile = new ImageView(activity);
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						// Converts a 10dp margin to pixels; at a display density of 2.0 this gives
						// 20px.
						int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, activity.getResources().getDisplayMetrics());
						layoutParams.setMargins(margin, margin, margin, margin);
						layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
						tile.setLayoutParams(layoutParams);
						tile.setScaleType(ScaleType.CENTER);
						tile.setBackgroundColor(Color.TRANSPARENT);
						tile.setImageResource(
								ResourceUtil.getResourceIdentifier(activity, "forparents", DefType.drawable)
						);
						tile.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										// Taps within one second of construction or of the last
										// accepted tap are ignored.
										if (System.currentTimeMillis() - lastClick >= 1.0f*1000) {
											lastClick = System.currentTimeMillis();
											// Forwards an accepted tap to Unity through
											// UnityMessenger.
											UnityMessenger.sendMessage("TocaGrowTool", "OnParentsTap", "OK");
										}
									}
								}
								);
						// The tile is added beside the view that ViewUtil.getLeafView returns for
						// the content root, as the last child of that view's parent.
						ViewGroup root = (ViewGroup)activity.findViewById(android.R.id.content);
						View topMostView = ViewUtil.getLeafView(root);
						ViewGroup container = (ViewGroup) topMostView.getParent();
						container.addView(tile);
					}

					Logging.log(TAG, "Calling parents tile animate(). Tiles current dimensions. h: "+tile.getHeight()+", w: "+tile.getWidth());
					tile.setVisibility(View.VISIBLE);
				}
			});

		}
		else 
		{ 
			logState(TAG);
		}
	}

	public void HideParentsTile() {
		Logging.log(TAG, "HideParentsTile called.");
		if (!activityIsAlive || !tileIsVisible()) return;
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Logging.log(TAG, "Hiding Parentstile on UI Thread.");
				// GONE takes the tile out of layout but keeps the instance, so ShowParentsTile can
				// show it again.
				tile.setVisibility(View.GONE);
			}
		});
	}

}
