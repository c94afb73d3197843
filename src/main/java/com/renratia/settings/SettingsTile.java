/*
 * Shows a settings button as an image in the top-right corner over the Unity content, and reports
 * taps to Unity through UnityMessenger. ShowSettingsTile builds the ImageView once on the UI
 * thread and adds it to the parent of the view that ViewUtil.getLeafView returns for the content
 * root. After that, showing and hiding only change its visibility. With a RenraTiaNativeActivity
 * host the tile registers for lifecycle and UI-change callbacks, and an activity resume asks a
 * created tile to lay out again.
 */
package com.renratia.settings;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renratia.Logging;
import com.renratia.activity.RenraTiaNativeActivity;
import com.renratia.utils.ResourceUtil;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;
import com.renratia.view.Tile;
import com.unity3d.player.UnityPlayer;

public class SettingsTile	extends Tile implements 
	RenraTiaNativeActivity.LifecycleEventListener, 
	RenraTiaNativeActivity.UIChangeListener
{
	private static final String TAG = SettingsTile.class.getSimpleName();
	boolean clickable = true;
	/**
	 * Time of the last accepted tap in milliseconds; because it starts at construction time, a tap
	 * within the first second after construction is ignored too.
	 */
	private long lastClick = System.currentTimeMillis();

	private String url;

	public SettingsTile(Activity activity) {
		// The host is whatever activity UnityPlayer.currentActivity holds at construction; init
		// registers the listeners on that activity.
		this.activity = UnityPlayer.currentActivity;
		this.url = null;
		init();
	}

	private void init () {
		// Listeners are registered only for a RenraTiaNativeActivity host; with any other host,
		// resume never triggers a relayout.
		if(activity instanceof RenraTiaNativeActivity) {
			RenraTiaNativeActivity tocactivity = (RenraTiaNativeActivity)activity;
			tocactivity.addLifecycleEventListener(this);
			tocactivity.addUIChangeListener(this);
		}
	}
	
	public void ShowSettingsTile() {
		Logging.log(TAG, "SettingsTile.ShowSettingsTile(): ShowSettingsTile called.");
		// When the activity is gone or the tile already shows, the call only logs state through
		// logState.
		if(!activityIsAlive || tileIsVisible()) {
			logState(TAG);
		} else {
				// View creation and visibility changes are posted with runOnUiThread because views
				// may only be touched on the UI thread.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Logging.log(TAG, "SettingsTile.ShowSettingsTile(): Adding tile to root view.");
						// The tile is built and added to the hierarchy once; later calls reuse it
						// and only make it visible again.
						if(tile == null) {
							Logging.log(TAG, "SettingsTile.ShowSettingsTile(): Initializing tile: " + url);
							tile = new ImageView(activity);
							 // Layout
				            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

				            // Margins
				            int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
				                    activity.getResources().getDisplayMetrics());
				            // 10 dp converted to pixels for the screen density and truncated by
				            // the int cast: at density 1.5 this is 15 px, at 2.0 it is 20 px.
				            layoutParams.setMargins(margin, margin, margin, margin);

				            // Gravity
				            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
				            
				            tile.setLayoutParams(layoutParams);
				            tile.setScaleType(ImageView.ScaleType.CENTER);
							tile.setBackgroundColor(Color.TRANSPARENT);
							tile.setImageResource(ResourceUtil.getResourceIdentifier(activity, "settings", ResourceUtil.DefType.drawable));
							tile.setOnClickListener(new View.OnClickListener() {

			    			    @Override
			    			    public void onClick(View v) {
			    			        // Taps closer than 1000 ms to the last accepted one are
			    			        // dropped: taps at 0, 600 and 1100 ms send a message only for
			    			        // 0 and 1100.
			    			        if (System.currentTimeMillis() - lastClick >= 1000) {
			    			        	Logging.log(TAG, "SettingsTile clicked!");
			    			            lastClick = System.currentTimeMillis();
			    				    	UnityMessenger.sendMessage("TocaGrowTool", "OnSettingsTap", "OK");
			    			        }
			    			    }
			    			});
							
							// Let leaf view parent know about this tile
							ViewGroup contentView = (ViewGroup)(activity.findViewById(android.R.id.content));
							View topMostView = ViewUtil.getLeafView(contentView);
							
							Logging.log(TAG, "Fetched leaf view");
							ViewGroup tileContainer = (ViewGroup)topMostView.getParent();
							// addView appends the tile as the last child of the leaf view's
							// container, so it is drawn after that view and sits on top of it.
							tileContainer.addView(tile);
							Logging.log(TAG, "Tile added to tileContainer.");
						}
						tile.setVisibility(View.VISIBLE);
						
						Logging.log(TAG, "Settings tile. Calling animate. Current dimensions h: " + tile.getHeight() + ", w: " + tile.getWidth() );
					}
				});
		}
	}
	
	public void HideSettingsTile() {
		Logging.log(TAG, "HideSettingsTile called.");
		if (activityIsAlive && tileIsVisible()) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Logging.log(TAG, "Hiding Settingstile on UI Thread.");
					// GONE keeps the view attached but takes it out of layout, so ShowSettingsTile
					// can bring it back by visibility alone.
					tile.setVisibility(View.GONE);
				}
			});
		}	
	}
	
	private void relayout ()
	{
		// Only a created tile with nonzero alpha is refreshed; invalidate redraws it and
		// requestLayout has it measured and placed again.
		if((tile != null) && (tile.getAlpha() > 0.0)) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					tile.invalidate();
					tile.requestLayout();
				}
			});
		}
	}

    @Override
    public void uiChanged(int mode) {
    	Logging.log(TAG, "uiChanged()");
    }
    
        
    @Override
    public void onActivityResume()
    {
    	Logging.log(TAG, "onActivityResume()");
    	if(tile != null) {
    		relayout();
    	}
    }


	@Override
	public void onActivityPause() {
		Logging.log(TAG, "onActivityResume()");	
	}


	@Override
	public void onActivityDestroy() {
		Logging.log(TAG, "onActivityResume()");	
	}
	
}
