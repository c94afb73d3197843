/*
 * Plays one video full screen from a URI passed in the launching intent, with an optional
 * background tint, a start offset and optional playback controls. onCreate hides the title and
 * system bars, reads the intent extras through initParams, tints the root layout when any color
 * channel is below 1, and looks up the VideoView. Each onResume then sets up that view again:
 * tint, URI, controller, start seek, and a prepared listener that starts playback. Back press
 * finishes the activity.
 */
package com.renratia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.renratia.Logging;
import com.renratia.tracking.SessionTrackedActivity;
import com.renratia.utils.ResourceUtil;
import com.renratia.utils.ResourceUtil.DefType;

public class VideoPlaybackActivity extends Activity implements SessionTrackedActivity{

	private static final String TAG = VideoPlaybackActivity.class.getSimpleName();
	
	/**
	 * Intent extra keys read in initParams; the color channels are fractions that colorFromFloat
	 * scales by 255, and START_POS is in seconds.
	 */
	public static final String ALPHA = "alpha";
	public static final String BLUE = "blue";
	public static final String GREEN = "green";
	public static final String RED = "red";
	public static final String MOVIE_URI = "movieuri_key";
	public static final String IS_ABSOLUTE_PATH = "isabsolutepath_key";
	public static final String ASPECT_FIT = "aspectFit";
	public static final String START_POS = "startpos";
	public static final String SHOW_UI = "showUI";
	
	private VideoView videoView;

	private String fileName;
	
	/**
	 * Channel fractions from the intent; when all four keep their default of 1 the background tint
	 * is skipped in onCreate and initVideoPlayer.
	 */
	private float alpha;
	
	private float blue;
	
	private float green;
	
	private float red;
	
	private boolean aspectFit;
	
	private float startPos;
	
	private boolean showUI;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		
		// Only devices without a hardware menu key hide the system bars; the listener reapplies
		// the same flags on every visibility change, so bars brought back by a touch are hidden
		// again.
		if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
            
            View decorView = getWindow().getDecorView();
            // Hide the system bars.
            decorView.setSystemUiVisibility(getSystemUIFlags());
            
            decorView.setOnSystemUiVisibilityChangeListener(
        		new OnSystemUiVisibilityChangeListener() {
            	
        	    	@Override
        	    	public void onSystemUiVisibilityChange(final int visibility) {
        	    		VideoPlaybackActivity.this.getWindow().getDecorView().setSystemUiVisibility(getSystemUIFlags());
            		}
        		}
            );
        }
		
		setContentView(
			ResourceUtil.getResourceIdentifier(this, "activity_video_playback", DefType.layout)
		);
		
		// This must run before the color check below. If getIntent() returned null, the channels
		// keep the field default 0, so the check would pass and apply a fully transparent black.
		initParams();
		
		//check if we need a background
		if (
			red < 1 ||
			green < 1 ||
			blue < 1 ||
			alpha < 1
			) 
		{
			Logging.log(TAG, "Showing video. Bg r: "+red+", g: "+green+", b: "+blue+", a: "+alpha);
			
			// Example: r=0, g=0, b=0, a=0.5 gives Color.argb(127, 0, 0, 0), because 255 * 0.5 =
			// 127.5 is truncated.
			findViewById(
				ResourceUtil.getResourceIdentifier(this, "video_playback_rootlayout", DefType.id)
			).setBackgroundColor(
				Color.argb(
						colorFromFloat(alpha),
						colorFromFloat(red),
						colorFromFloat(green),
						colorFromFloat(blue)
				)
			);
		}
		
		videoView = (VideoView) findViewById(
				ResourceUtil.getResourceIdentifier(this, "video_playback", DefType.id)
		);
		
		getWindow().setFlags(
    		WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    		WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Because the player is set up in onResume, each return to the foreground sets the URI
		// again and repeats the start seek.
		initVideoPlayer();
	}
	
	@Override
	public void onBackPressed() {
	    finish();
	}

	
	private void initParams() {
		if(getIntent() != null){
			fileName = getIntent().getStringExtra(MOVIE_URI);
			alpha = getIntent().getFloatExtra(ALPHA, 1f);
			blue = getIntent().getFloatExtra(BLUE, 1f);
			green = getIntent().getFloatExtra(GREEN, 1f);
			red = getIntent().getFloatExtra(RED, 1f);
			aspectFit = getIntent().getBooleanExtra(ASPECT_FIT, true);
			startPos = getIntent().getFloatExtra(START_POS, 0f);
			showUI= getIntent().getBooleanExtra(SHOW_UI, false);
		} 
	}
	
	/**
	 * Casting truncates toward zero, so 0.5 maps to 127 and 1 maps to 255.
	 */
	private int colorFromFloat(float colorChannel)
	{
		return (int)(255f*colorChannel);
	}
	
	private void initVideoPlayer()
	{
		
		if (red < 1 || green < 1 || blue < 1 || alpha < 1) {
			videoView.setBackgroundColor(
					Color.argb(
							colorFromFloat(alpha),
							colorFromFloat(red),
							colorFromFloat(green),
							colorFromFloat(blue)
					)
				);
		}
		
		videoView.requestFocus();
		
		Uri videoUri = Uri.parse(fileName);
		videoView.setVideoURI(videoUri);
		
		if (showUI) {
			// The false argument leaves out the fast-forward and rewind buttons.
			MediaController mediaController = new MediaController(this, false);
			mediaController.setAnchorView(videoView);
			videoView.setMediaController(mediaController);
		} else {
			// Passing null removes any controller attached on an earlier resume.
			videoView.setMediaController(null);
		}
		
		// Places the video surface above the window so it draws over the tinted layout.
		videoView.setZOrderOnTop(true);
		
		// startPos is in seconds and seekTo takes milliseconds, so 2.5 becomes seekTo(2500).
		// VideoView holds a seek requested before preparation and applies it once the media is
		// prepared.
		if (startPos > 0) {
			Logging.log(TAG, "Setting start pos to "+(startPos*1000f));
			videoView.seekTo((int)(1000f*startPos));
		}
		
		// Playback starts only after preparation, so start() is never called on unloaded media.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	        @Override
	        public void onPrepared(MediaPlayer mp) {
	            Logging.log(TAG, "Video prepared. Playing video");
	            videoView.start();
	        }
	    });
	}
	
	public void onConfigurationChanged (Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	}
	
	@SuppressLint("InlinedApi")
	private int getSystemUIFlags(){
		// The flag set grows with API level: below 16 only navigation is hidden; 16 to 18 add
		// fullscreen and stable layout flags; 19 and up add IMMERSIVE_STICKY.
		return Build.VERSION.SDK_INT < 16
		? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		: Build.VERSION.SDK_INT < 19
			? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
					| View.SYSTEM_UI_FLAG_FULLSCREEN 
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			: View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
					| View.SYSTEM_UI_FLAG_FULLSCREEN 
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY 
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
	}
	
}
