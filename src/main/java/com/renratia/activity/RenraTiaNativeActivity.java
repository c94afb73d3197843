/*
 * Hosts a Unity player inside a NativeActivity and forwards lifecycle, configuration, focus and
 * key events to it and to two registered listener sets. onCreate builds the player view, creates
 * both listener sets and, when a resource flag asks for it, looks up the accelerometer; onResume
 * registers the sensor and onPause unregisters it. Each accelerometer reading is turned into a
 * pitch angle that picks landscape or reverse landscape, with a small dead zone after the first
 * change. System UI visibility changes are passed on to UIChangeListeners and, from API 19,
 * answered by re-applying full-screen immersive flags.
 */
package com.renratia.activity;

import android.annotation.SuppressLint;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.renratia.Logging;
import com.renratia.plugin.Tracker;
import com.renratia.tracking.AnalyticsSessionTracker;
import com.renratia.tracking.SessionTrackedActivity;
import com.renratia.utils.ResourceUtil;
import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.Set;

public class RenraTiaNativeActivity extends NativeActivity implements ObservableActivity,
        SensorEventListener, SessionTrackedActivity
{

    /**
     * Only accelerometer events are handled and any other sensor type returns at once. The reading
     * is cloned so the stored array does not share storage with the event.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            mAccelerometerValues = event.values.clone();
        }
        else
        {
            return;
        }

        // A fixed vector is passed as the magnetic reading, so the matrix varies only with the
        // accelerometer data. If getRotationMatrix returns false, the remapped matrix keeps its
        // previous contents (all zeros before any success) and the orientation below is computed
        // from that.
        if (mAccelerometerValues != null
                && SensorManager.getRotationMatrix(mRotationMatrix, null, mAccelerometerValues,
                GEOMAGNETIC_FIELD))
        {
            // Axes are remapped by display rotation so the pitch read below is measured against
            // the current screen; portrait and landscape rotations use swapped axes.
            switch (getWindowManager().getDefaultDisplay().getRotation())
            {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    SensorManager.remapCoordinateSystem(mRotationMatrix,
                            SensorManager.AXIS_MINUS_X,
                            SensorManager.AXIS_Y, mRemappedRotationMatrix);
                    break;

                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(mRotationMatrix,
                            SensorManager.AXIS_Y,
                            SensorManager.AXIS_MINUS_X, mRemappedRotationMatrix);
                    break;
            }
        }

        SensorManager.getOrientation(mRemappedRotationMatrix, mOrientationValues);

        // Index 1 of getOrientation's output is pitch in radians, and its sign alone chooses
        // between the two landscape orientations.
        float yValue = mOrientationValues[1];
        int newOrientation;
        if (yValue < 0)
        {
            // Landscape
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        else
        {
            // Landscape, reverse
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }

        // After the first run, a change is applied only when the pitch magnitude exceeds 0.15
        // radians. E.g. with LANDSCAPE requested, a pitch of 0.1 maps to REVERSE_LANDSCAPE but is
        // ignored, while 0.3 switches. mInitialRun is cleared only once a change is actually
        // requested.
        if (newOrientation != getRequestedOrientation())
        {
            if (mInitialRun || Math.abs(yValue) > (0.15))
            {
                setRequestedOrientation(newOrientation);
                mInitialRun = false;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }


    /**
     * Constant vector handed to getRotationMatrix as the geomagnetic input in onSensorChanged.
     */
    private static final float[] GEOMAGNETIC_FIELD = {
            1.f, 1.f, 1.f
    };

    private static final String TAG = "RenraTiaNativeActivity";

    /**
     * Stays null unless the sensitive-orientation resource flag is true; onResume and onPause
     * check it before touching the sensor.
     */
    private SensorManager mSensorManager;

    private Sensor mAccelerometer;

    // Matrices and arrays for the sensors
    private float mRotationMatrix[] = new float[16];
    /**
     * Output of remapCoordinateSystem and input to getOrientation, kept across events.
     */
    private float mRemappedRotationMatrix[] = new float[16];
    private float mOrientationValues[] = new float[3];
    private float mAccelerometerValues[] = new float[3];

    // This flag allows the first sensor event to always be registered, otherwise small orientation
    // change values (like sitting still on the sofa) would result in the change always being ignored.
    private boolean mInitialRun = true;

    /**
     * Receives onActivityResult callbacks once set through setActivityObserver; while null,
     * results only reach super.
     */
    protected ActivityObserver mObserver;

    protected UnityPlayer mUnityPlayer;

    /**
     * Created in SetupUiChangeListener during onCreate, so add and remove calls made before
     * onCreate would hit null.
     */
    private Set<UIChangeListener> uiChangeListeners;

    /**
     * Order matters here: preferences are logged and the UnityPlayer is built before
     * super.onCreate, and the title feature is requested before any content view is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        
        debugPreferences();
        mUnityPlayer = new UnityPlayer(this);

        // De-activating the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Resource flag that decides whether the accelerometer drives landscape orientation; when
        // false, no lifecycle step does any sensor work.
        boolean requiresSensitiveOrientation =
                ResourceUtil.getResourceBoolean(this, "needs_sensitive_landscape_orientation");
        if (requiresSensitiveOrientation)
        {
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }


        // Releases the window surface that NativeActivity claims in super.onCreate, so the Unity
        // player view set below draws in the window instead.
        getWindow().takeSurface(null);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        getWindow().setFormat(PixelFormat.RGB_565);

        getWindow().setBackgroundDrawableResource(android.R.color.white);

        // Full screen unless the player settings store hide_status_bar as false; a missing key
        // counts as true.
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // GLES mode comes from the player settings, with 1 when the key is absent.
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        mUnityPlayer.init(glesMode, false);
         
        View playerView = mUnityPlayer.getView();
        playerView.setBackgroundColor(getResources().getColor(android.R.color.white));
        playerView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        setContentView(playerView);
        playerView.requestFocus();

        // The lifecycle set is created last, which is why callLifeCycleListeners tolerates null
        // for any lifecycle call reached before this point.
        lifeCycleEventListeners = new HashSet<LifecycleEventListener>();
        SetupUiChangeListener();
        AnalyticsSessionTracker.init(this);
    }
    /**
     * Logs every key and value in the shared preferences file named from the package name plus
     * ".v2.playerprefs", opened in mode 0 (private). The null branch only logs and returns.
     */
    private void debugPreferences()
    {
    	Logging.log(TAG, "Debugging preferences....");
		SharedPreferences prefs = this.getSharedPreferences(getPackageName()+".v2"+".playerprefs", 0);
		if(prefs==null){
			Logging.log(TAG, "Prefs are null.");
			return;
		}
		Logging.log(TAG, "There are prefs");
		for(String key: prefs.getAll().keySet()){
			Logging.log(TAG, "Key: "+key+"="+objectToString(prefs.getAll().get(key)));
		}
    }
    /**
     * Strings, Integers, Longs and Booleans are printed as values; anything else, such as a Float
     * or a string set, is printed as its class simple name, e.g. "Float".
     */
    private String objectToString(Object object)
    {
    	if(object instanceof String) return (String)object;
    	if(object instanceof Integer) return ((Integer)object).toString();
    	if(object instanceof Long) return ((Long)object).toString();
    	if(object instanceof Boolean) return ((Boolean)object) ? "true" : "false";
    	return object.getClass().getSimpleName();
    }

    public interface UIChangeListener
    {
        public void uiChanged(int visibility);
    }



    /**
     * Backed by a HashSet, so adding the same listener twice keeps one entry and it is notified
     * once per change.
     */
    public void addUIChangeListener(UIChangeListener listener)
    {
        uiChangeListeners.add(listener);
    }

    public void removeUIChangeListener(UIChangeListener listener)
    {
        uiChangeListeners.remove(listener);
    }

    /**
     * The int constants are the codes callLifeCycleListeners switches on to choose which callback
     * to invoke.
     */
    public interface LifecycleEventListener
    {
        public static final int RESUME = 1;
        public static final int PAUSE = 2;
        public static final int DESTROY = 3;

        public void onActivityResume();
        public void onActivityPause();
        public void onActivityDestroy();

    }

    private Set<LifecycleEventListener> lifeCycleEventListeners;

    /**
     * Works only after onCreate has created the set; duplicates collapse to one entry.
     */
    public void addLifecycleEventListener(LifecycleEventListener listener)
    {
        lifeCycleEventListeners.add(listener);
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener)
    {
        lifeCycleEventListeners.remove(listener);
    }

    // Quit Unity
    @Override
    protected void onDestroy()
    {
        // Listeners hear DESTROY before the framework teardown, and the Unity player quits only
        // after super.onDestroy.
        callLifeCycleListeners(LifecycleEventListener.DESTROY);
        super.onDestroy();

        mUnityPlayer.quit();
    }

    // Pause Unity
    @Override
    protected void onPause()
    {
        // Order is listeners, analytics pause, cached tracking data, Unity pause, sensor
        // unregister, and super.onPause last.
        callLifeCycleListeners(LifecycleEventListener.PAUSE);
        if(Adjust.isEnabled())
		{
			Adjust.onPause();
		}
        
        // Any exception from sending cached tracking data is logged and swallowed so pausing
        // continues.
        try
        {
            Tracker.sendCachedData();
        }
        catch (Exception e)
        {
            Log.i("spx", " spxed " + e.getMessage() + " \n ");
        }

        mUnityPlayer.pause();
        // When the activity is finishing, the player is quit here as well as paused.
        if (isFinishing()) mUnityPlayer.quit();

        if (mSensorManager != null)
        {
            mSensorManager.unregisterListener(this);
        }
        
        super.onPause();

    }

    // Resume Unity
    @Override
    protected void onResume()
    {
        // Mirrors onPause in reverse: listeners and Adjust first, then immersive flags on API 19+,
        // then Unity resume and sensor registration.
        callLifeCycleListeners(LifecycleEventListener.RESUME);
        Adjust.onResume();
        super.onResume();
        
        if (Build.VERSION.SDK_INT >= 19) {

            // getSystemUIFlags also shows a transparent toast, so each resume on API 19+ shows
            // one.
            int flags = getSystemUIFlags();
            final View contentView = findViewById(android.R.id.content);
            contentView.setSystemUiVisibility(flags);
        }
        mUnityPlayer.resume();
        if (mSensorManager != null)
        {
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }

    }

    /**
     * Does nothing on devices with a permanent menu key. Otherwise it applies the flags and
     * re-applies them on every visibility change; this listener replaces the one set in
     * SetupUiChangeListener, so UIChangeListeners are no longer notified after this call.
     */
    public void enableImmersive()
    {
        boolean hasPermanentMenu = ViewConfiguration.get(this).hasPermanentMenuKey();

        if (hasPermanentMenu) {
            // If we have a dedicated menu button.. no need to enable immersive. Return
            // right away
            return;
        }

        View decorView = getWindow().getDecorView();

        int uiFlag = getSystemUIFlags();

        decorView.setSystemUiVisibility(uiFlag);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                getWindow().getDecorView().setSystemUiVisibility(getSystemUIFlags());
            }
        });
    }

    /**
     * Picks flags by API level: below 16 only navigation hiding, 16 to 18 stable full-screen
     * layout with navigation hidden, 19 and up the same plus sticky immersive. Every branch also
     * shows a short toast whose view is made fully transparent.
     */
    @SuppressLint("InlinedApi")
    private int getSystemUIFlags()
    {
        int uiFlag;
        if (Build.VERSION.SDK_INT < 16)
        {
            Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            View toastView = toast.getView();
            toastView.setBackgroundColor(0x00000000);
            toastView.setAlpha(0);
            toast.setView(toastView);
            toast.show();

            uiFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        else if (Build.VERSION.SDK_INT < 19)
        {
            Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            View toastView = toast.getView();
            toastView.setBackgroundColor(0x00000000);
            toastView.setAlpha(0); 
            toast.setView(toastView);
            toast.show();

            uiFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        else
        {
            Toast toast = Toast.makeText(this, " ", Toast.LENGTH_SHORT);
            View toastView = toast.getView();
            toastView.setBackgroundColor(0x00000000);
            toastView.setAlpha(0);

            toast.setView(toastView);
            toast.show();

            uiFlag =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | // Turns on immersive mode
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | // layout remains static when
                            // navbar etc are hidden
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // removes the soft buttons
                            View.SYSTEM_UI_FLAG_FULLSCREEN; // removes status bar
        }
        return uiFlag;
    }

    /**
     * Sends one lifecycle code to every non-null listener. Codes other than the three constants do
     * nothing, and a set that is not yet created or is empty returns at once.
     */
    private void callLifeCycleListeners(int lifeCycleEnum)
    {
        if (lifeCycleEventListeners == null || lifeCycleEventListeners.size() <= 0)
        {
            return;
        }

        for (LifecycleEventListener listener : lifeCycleEventListeners)
        {
            if (listener != null)
            {
                switch (lifeCycleEnum)
                {
                    case LifecycleEventListener.RESUME:
                        listener.onActivityResume();
                        break;

                    case LifecycleEventListener.PAUSE:
                        listener.onActivityPause();
                        break;

                    case LifecycleEventListener.DESTROY:
                        listener.onActivityDestroy();
                        break;
                }
            }
        }
    }

    /**
     * Creates the UI listener set and installs the decor view's visibility listener, which is the
     * only path by which UIChangeListeners are called.
     */
    private void SetupUiChangeListener()
    {
        uiChangeListeners = new HashSet<UIChangeListener>();
        final View decorView = getWindow().getDecorView();

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {

            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                // Every registered non-null listener gets the raw visibility bits before any flags
                // are re-applied.
                for (UIChangeListener listener : uiChangeListeners)
                {
                    if (listener != null) listener.uiChanged(visibility);
                }

                // From API 19, a cleared FULLSCREEN bit means the status bar came back, so the
                // immersive flags are applied again. E.g. visibility 0 triggers a re-apply, while
                // a value with FULLSCREEN set leaves things as they are.
                if (Build.VERSION.SDK_INT >= 19)
                {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                        decorView.setSystemUiVisibility(getSystemUIFlags());
                }
            }
        });
    }


    public void onConfigurationChanged(final Configuration config)
    {
        super.onConfigurationChanged(config);
        mUnityPlayer.configurationChanged(config);
    }


    public void onWindowFocusChanged(final boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // The back key is consumed on both down and up, so neither Unity nor the default back
        // handling sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;
        return mUnityPlayer.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;
        return mUnityPlayer.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to super first, then to the observer when one is set.
        if (mObserver != null)
        {
            mObserver.onActivityResult(this, requestCode, resultCode, data);
        }
    }


    @Override
    public void setActivityObserver(ActivityObserver observer)
    {
        mObserver = observer;
    }
}
