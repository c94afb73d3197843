/*
 * Plays one video full screen, configured by intent extras read in onCreate: the source, an
 * optional background colour, a start position in seconds, whether to show playback controls, and
 * whether it is an intro movie. onResume rebuilds the player each time, and playback starts once
 * the media is prepared. An intro movie name is resolved to a local file by checking the app files
 * directory, then copying from the APK assets, then from the main expansion file; a tap or the end
 * of playback finishes it. Back moves the task to the background for an intro and finishes
 * otherwise.
 */
package com.renratia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.renratia.tracking.SessionTrackedActivity;
import com.renratia.utils.ResourceUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCallbackActivity extends Activity implements SessionTrackedActivity
{

	/**
	 * Extra keys read by initParams. Colour extras are scaled by 255 and START_POS is in seconds.
	 */
	public static final String MOVIE_URI = "movieuri_key";
	public static final String IS_ABSOLUTE_PATH = "isabsolutepath_key";
	public static final String START_POS = "startpos";
	public static final String IS_INTROMOVIE = "isIntroMovie";
	public static final String SHOW_UI = "showUI";
	public static final String RED = "red";
	public static final String BLUE = "blue";
	public static final String GREEN = "green";
	public static final String ALPHA = "alpha";
	public static final String ASPECT_FIT = "aspectFit";
	private final static String TAG = VideoCallbackActivity.class.getSimpleName();

	private VideoView videoView;
	private String fileName;
	private float alpha;
	private float blue;
	private float green;
	private float red;
	private boolean aspectFit;
	private float startPos;
	private boolean isIntroMovie;
	private boolean showUI;
	private View videoInputReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Below is to remove the soft nav buttons on some devices. Does not work if the device has a
		// dedicated menu button, in which case we accept this button will be showing on activity
		boolean hasPermanentMenu = ViewConfiguration.get(this).hasPermanentMenuKey();

		// Immersive flags are applied only without a permanent menu key, and then re-applied
		// whenever system UI visibility changes.
		if (!hasPermanentMenu)
		{
			View decorView = getWindow().getDecorView();

			int uiFlag = getSystemUIFlags();

			decorView.setSystemUiVisibility(uiFlag);
			decorView
					.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
					{
						@Override
						public void onSystemUiVisibilityChange(int visibility)
						{
							getWindow().getDecorView().setSystemUiVisibility(getSystemUIFlags());
						}
					});
		}

		setContentView(ResourceUtil.getResourceIdentifier(this, "activity_video_callback",
				ResourceUtil.DefType.layout));

		initParams();

		// All colour defaults are 1.0, so the layout's own background is kept unless some extra
		// lowers a component; e.g. red 0.5 with the rest at 1 gives argb(255, 127, 255, 255).
		if (red < 1.0f || green < 1.0f || blue < 1.0f || alpha < 1.0f)
		{
			Logging.log(TAG, "Showing video. Bg r: " + red + ", g: " + green + ", b: " + blue + ", a: "
					+ alpha);
			findViewById(
					ResourceUtil.getResourceIdentifier(this, "video_rootlayout", ResourceUtil.DefType.id))
					.setBackgroundColor(
							Color.argb(colorFromFloat(alpha), colorFromFloat(red), colorFromFloat(green),
									colorFromFloat(blue)));
		}

		videoView = (VideoView) findViewById(ResourceUtil.getResourceIdentifier(this, "video",
				ResourceUtil.DefType.id));
		videoInputReceiver = findViewById(ResourceUtil.getResourceIdentifier(this,
				"video_input_receiver", ResourceUtil.DefType.id));
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}

	@Override
	protected void onResume()
	{
		// The player is rebuilt on every resume, so the source, listeners and start position are
		// set again after each pause.
		super.onResume();
		// Play Video
		initVideoPlayer();
	}

	@Override
	public void onBackPressed()
	{
		// For an intro, back never finishes the activity: the task goes to the background, and if
		// that fails the home screen is launched.
		if (isIntroMovie){
			boolean sentAppToBackground = moveTaskToBack(true); // Sends app to background
			if(!sentAppToBackground){// Fall back to the home screen
				Intent startMain = new Intent();
			    startMain.setAction(Intent.ACTION_MAIN);
			    startMain.addCategory(Intent.CATEGORY_HOME);
			    startActivity(startMain);
			}
		}else{
			finish();
		}
	}

	private void initParams()
	{
		// Without an intent the fields keep Java defaults: a null file name, zero colours and
		// start position, and false flags.
		if (getIntent() != null)
		{
			fileName = getIntent().getStringExtra(MOVIE_URI);
			// A value of 1.0 is what the checks in onCreate and initVideoPlayer treat as no custom
			// background.
			alpha = getIntent().getFloatExtra(ALPHA, 1.0f);
			blue = getIntent().getFloatExtra(BLUE, 1.0f);
			green = getIntent().getFloatExtra(GREEN, 1.0f);
			red = getIntent().getFloatExtra(RED, 1.0f);
			aspectFit = getIntent().getBooleanExtra(ASPECT_FIT, true);
			startPos = getIntent().getFloatExtra(START_POS, 0.0f);
			isIntroMovie = getIntent().getBooleanExtra(IS_INTROMOVIE, false);
			showUI = getIntent().getBooleanExtra(SHOW_UI, false);
		}
	}

	/**
	 * Scales 0 to 1 into 0 to 255 by truncation; e.g. 0.5 becomes 127.
	 */
	private int colorFromFloat(float colorValue)
	{
		return (int) (colorValue * 255f);
	}

	private void initVideoPlayer()
	{
		if (red < 1.0f || green < 1.0f || blue < 1.0f || alpha < 1.0f)
			videoView.setBackgroundColor(Color.argb(colorFromFloat(alpha), colorFromFloat(red),
					colorFromFloat(green), colorFromFloat(blue)));

		videoView.requestFocus();
		if (isIntroMovie)
		{
			// An intro movie name is resolved to a copied file under getFilesDir(). Any other
			// value is used as a URI as given. An intro found nowhere finishes the activity.
			String filePath = getFilePathFromAssets(fileName);
			if (filePath == null)
			{
				finish();
				return;
			}
			videoView.setVideoURI(Uri.parse(filePath));
		}
		else
		{
			videoView.setVideoURI(Uri.parse(fileName));
		}

		// With showUI false the controller is cleared, so no playback controls appear.
		if (showUI)
		{
			MediaController mediaC = new MediaController(this);

			mediaC.setAnchorView(videoView);
			videoView.setMediaController(mediaC);
		}
		else
		{
			videoView.setMediaController(null);
		}

		videoView.setZOrderOnTop(true);

		// Seconds become milliseconds for seekTo; e.g. 2.5 seeks to 2500. Zero or negative values
		// keep the default start.
		if (startPos > 0)
		{
			Logging.log(TAG, "Setting start pos to " + startPos * 1000.0f);
			videoView.seekTo((int) (startPos * 1000.0f));
		}

		OnPreparedListener onPrep = new OnPreparedListener()
		{

			@Override
			public void onPrepared(MediaPlayer mp)
			{
				Logging.log(TAG, "Video prepared. Playing video");
				videoView.start();
			}
		};
		videoView.setOnPreparedListener(onPrep);

		// Only intro movies finish on a tap on the input receiver view or on completion; other
		// videos stay open until back is pressed.
		if (isIntroMovie)
		{
			videoInputReceiver.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					videoView.stopPlayback();
					finish();
				}
			});

			videoView.setOnCompletionListener(new OnCompletionListener()
			{

				@Override
				public void onCompletion(MediaPlayer mp)
				{
					finish();
				}
			});
		}
	}

	/**
	 * Any failure, including a missing asset, is swallowed; the caller detects success by checking
	 * whether the destination file exists.
	 */
	private void copyFileFromAssets(String destPath, String vidPath)
	{
		try
		{
			InputStream inputStream = getAssets().open(vidPath);

			copyVideo(inputStream, destPath);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads "assets/" plus the name from the main expansion file matching the current version
	 * code, with patch version 0. Errors are logged, and the caller again relies on whether the
	 * file exists.
	 */
	private void copyFileFromExpansionFile(String destPath, String vidPath)
	{
		int version = getVersionCode();

		ZipResourceFile expansionFile = null;
		try
		{
			expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this, version, 0);
		}
		catch (IOException e)
		{
			Logging.logError(TAG, "Exception while trying to get the expansion file.", e);
		}

		InputStream inputStream = null;
		if (expansionFile != null)
		{
			try
			{
				inputStream = expansionFile.getInputStream("assets/" + vidPath);
				copyVideo(inputStream, destPath);

			}
			catch (IOException e)
			{
				Logging.logError(TAG, "Exception while trying to read " + vidPath + " from expansion file.", e);
			}
		}
	}

	/**
	 * Resolution order is an existing copy under getFilesDir(), then APK assets, then the
	 * expansion file, and null means all three failed. Copies are kept, so later plays reuse the
	 * first copy.
	 */
	private String getFilePathFromAssets(String vidPath)
	{
		String file = getFilesDir().getAbsolutePath() + "/" + vidPath;
		File videoFile = new File(file);

		String retFile = null;
		if (videoFile.exists())
		{
			retFile = videoFile.getAbsolutePath();
		}
		else
		{
			copyFileFromAssets(file, vidPath);
			videoFile = new File(file);
			if (videoFile.exists())
			{
				retFile = videoFile.getAbsolutePath();
			}
			else
			{
				copyFileFromExpansionFile(file, vidPath);
				videoFile = new File(file);
				if (videoFile.exists())
				{
					retFile = videoFile.getAbsolutePath();
				}
				else
				{
					Logging.log(TAG, "Failed to find video file.");
				}
			}
		}
		return retFile;
	}

	/**
	 * Any failure leaves 0, which is then used as the expansion file version.
	 */
	private int getVersionCode()
	{
		int version = 0;
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionCode;
		}
		catch (Exception e1)
		{
		}

		return version;
	}

	/**
	 * Copies the stream in 1 KB chunks and closes both streams in every case. Returns true only
	 * when the whole copy succeeded; otherwise the partly written file is deleted.
	 */
	private Boolean copyVideo(InputStream in, String fileName)
	{
		OutputStream out = null;
		Boolean success = false;

		try
		{
			out = new BufferedOutputStream(new FileOutputStream(new File(fileName)));
			Logging.log(TAG, "Created fileoutputstream for video.");

			byte[] buf = new byte[1024];

			int readed;

			while ((readed = in.read(buf)) != -1)
			{
				out.write(buf, 0, readed);
			} // end of writing
			out.flush();
			success = true;

		}
		catch (IOException e)
		{
			Logging.log(TAG, "An exception occurred while copying file. " + e.getMessage());
			success = false;
		}
		finally
		{
			try
			{
				if (in != null) in.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				if (out != null) out.close();
			}
			catch (Exception e)
			{
			}
			// Deleting on failure keeps the existence checks in getFilePathFromAssets from
			// accepting a half-written file.
			if (!success) new File(fileName).delete();
		}
		return success;
	}

	/**
	 * Same flags as in RenraTiaNativeActivity, but without showing a toast.
	 */
	@SuppressLint("InlinedApi")
	private int getSystemUIFlags()
	{
		int uiFlag = 0;

		// Same API-level split: below 16 only navigation hiding, 16 to 18 adds layout and
		// full-screen flags, 19 and up adds sticky immersive.
		if (Build.VERSION.SDK_INT < 16)
		{
			uiFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		else if (Build.VERSION.SDK_INT < 19)
		{
			uiFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		else
		{
			uiFlag =
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | // Turns on immersive mode
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE | // layout remains static when navbar etc
							// are hidden
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // removes the soft buttons
							View.SYSTEM_UI_FLAG_FULLSCREEN; // removes status bar
		}

		return uiFlag;
	}

}
