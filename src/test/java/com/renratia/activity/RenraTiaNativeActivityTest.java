/*
 * Drives RenraTiaNativeActivity through Robolectric's ActivityController and checks what reaches
 * the window, the sensors, registered listeners, Tracker and the Unity player. The player is
 * observed through UnityLog.calls(), the lines logged under the "Unity" tag. Setup always logs the
 * same three start-up lines, so later tests compare calls().subList(3, ...) to see only what their
 * own steps caused.
 */
package com.renratia.activity;

import static com.renratia.UnityLog.calls;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.renratia.plugin.Tracker;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowViewConfiguration;

@RunWith(RobolectricTestRunner.class)
public class RenraTiaNativeActivityTest
{
    /**
     * Visibility is masked with these three flags, so other system UI bits set by the activity or
     * the platform do not affect the checks.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * JUnit builds a new instance for each test method, so each test drives an activity of its
     * own.
     */
    private final ActivityController<RenraTiaNativeActivity> controller =
            Robolectric.buildActivity(RenraTiaNativeActivity.class);

    @Test
    public void startShowsThePlayerFullScreen()
    {
        RenraTiaNativeActivity activity = controller.setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View player = content.getChildAt(0);
        // The player is the first child of the content view, and setup makes the activity
        // UnityPlayer.currentActivity.
        assertTrue(player instanceof UnityPlayer);
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
        // Full screen is asked for in two ways: the window flag, and the immersive system UI flags
        // on the content view.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(IMMERSIVE, content.getSystemUiVisibility() & IMMERSIVE);
        assertEquals(List.of("UnityPlayer created for RenraTiaNativeActivity", "init(gles_mode=1)",
                "resume()"), calls());
    }

    @Test
    public void lifecycleReachesThePlayerAndTheListeners()
    {
        RenraTiaNativeActivity activity = controller.setup().get();
        final List<String> heard = new ArrayList<String>();
        activity.addLifecycleEventListener(new RenraTiaNativeActivity.LifecycleEventListener()
        {
            public void onActivityResume() { heard.add("resume"); }
            public void onActivityPause() { heard.add("pause"); }
            public void onActivityDestroy() { heard.add("destroy"); }
        });
        // Listeners hear pause, resume and destroy but nothing for stop; the player hears pause(),
        // resume(), pause(), and quit() at destroy.
        controller.pause().resume().pause().stop().destroy();
        assertEquals(List.of("pause", "resume", "pause", "destroy"), heard);
        assertEquals(List.of("pause()", "resume()", "pause()", "quit()"),
                calls().subList(3, calls().size()));
    }

    @Test
    public void finishingActivityQuitsThePlayerOnPause()
    {
        // Calling finish() before the pause makes that pause send quit() right after pause(),
        // without the activity being destroyed.
        controller.setup().get().finish();
        controller.pause();
        assertEquals(List.of("pause()", "quit()"), calls().subList(3, calls().size()));
    }

    @Test
    public void backIsSwallowedAndOtherInputReachesThePlayer()
    {
        RenraTiaNativeActivity activity = controller.setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is consumed on both down and up and leaves the activity running; it is also absent
        // from the player's calls below.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        controller.windowFocusChanged(true);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // Getting the same instance back means the orientation change was handed to the running
        // activity instead of recreating it.
        assertSame(activity, controller.get());
        // 29 is KeyEvent.KEYCODE_A and 2 is Configuration.ORIENTATION_LANDSCAPE, so keys, focus
        // and configuration are passed on as they come.
        assertEquals(List.of("onKeyDown(29)", "onKeyUp(29)", "windowFocusChanged(true)",
                "configurationChanged(2)"), calls().subList(3, calls().size()));
    }

    @Test
    public void accelerometerChoosesTheLandscapeSide()
    {
        // The accelerometer is added to the shadow sensor manager before setup, so the activity
        // finds it when it starts listening.
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        RenraTiaNativeActivity activity = controller.setup().get();

        // A small tilt is taken on the first event only (pitch +0.10, then -0.10).
        tilt(sensorManager, accelerometer, 0, -1f, 9.8f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        tilt(sensorManager, accelerometer, 0, 1f, 9.8f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        // A full tilt, with y at 9.8 and z at 0, switches the activity to the other landscape
        // side.
        tilt(sensorManager, accelerometer, 0, 9.8f, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        controller.pause();
        assertFalse(shadowOf(sensorManager).hasListener(activity));
    }

    /**
     * Sends one reading with a fixed timestamp to every registered listener, the activity among
     * them.
     */
    private static void tilt(SensorManager sensorManager, Sensor sensor, float x, float y, float z)
    {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {x, y, z}).setTimestamp(1).build());
    }

    @Test
    public void activityResultsGoToTheObserver()
    {
        RenraTiaNativeActivity activity = controller.setup().get();
        Intent request = new Intent("pick");
        activity.startActivityForResult(request, 7);
        // This result arrives before any observer is set and must pass without error; it does not
        // show up in results below.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);

        final List<Object> results = new ArrayList<Object>();
        activity.setActivityObserver(new ActivityObserver()
        {
            public void onActivityResult(Activity from, int requestCode, int resultCode, Intent data)
            {
                results.add(from);
                results.add(requestCode);
                results.add(data);
            }
        });
        Intent data = new Intent();
        activity.startActivityForResult(request, 7);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        // The observer gets the activity, the request code and the data; the result code is
        // received but not recorded here.
        assertEquals(List.of(activity, 7, data), results);
    }

    @Test
    public void immersiveFlagsComeBackAndListenersHearVisibility()
    {
        RenraTiaNativeActivity activity = controller.setup().get();
        final List<Integer> visibilities = new ArrayList<Integer>();
        activity.addUIChangeListener(new RenraTiaNativeActivity.UIChangeListener()
        {
            public void uiChanged(int visibility) { visibilities.add(visibility); }
        });
        View decorView = activity.getWindow().getDecorView();
        // Clearing every flag and dispatching the change stands for the system showing its bars:
        // listeners hear the raw value 0, and the activity sets the immersive flags again.
        decorView.setSystemUiVisibility(0);
        decorView.dispatchSystemUiVisibilityChanged(0);
        assertEquals(List.of(0), visibilities);
        assertEquals(IMMERSIVE, decorView.getSystemUiVisibility() & IMMERSIVE);

        // A device with a menu key keeps its bars.
        decorView.setSystemUiVisibility(0);
        // With a permanent menu key, enableImmersive leaves the flags at 0; without one, it sets
        // them.
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
        activity.enableImmersive();
        assertEquals(0, decorView.getSystemUiVisibility());
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        activity.enableImmersive();
        assertEquals(IMMERSIVE, decorView.getSystemUiVisibility() & IMMERSIVE);
        decorView.setSystemUiVisibility(0);
        decorView.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decorView.getSystemUiVisibility() & IMMERSIVE);
    }

    @Test
    public void endedSessionIsSentOnTheNextPauseThenForgotten()
    {
        // Starts with Tracker's static cache emptied.
        Tracker.sendCachedData();
        controller.setup();
        // The video activity stays started after the main one stops, so the session runs through
        // the five-second clock advance and ends only when the video stops too.
        ActivityController<VideoPlaybackActivity> video = Robolectric.buildActivity(
                VideoPlaybackActivity.class, new Intent().putExtra(VideoPlaybackActivity.MOVIE_URI, "a.mp4"))
                .setup();
        controller.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        video.pause().stop();
        // The ended session is cached, not sent, until the main activity pauses again.
        assertEquals(0, sessionsSent());

        // Restarting opens a new session that has not ended, so this pause sends only the cached
        // one.
        controller.start().resume().pause();
        assertEquals(1, sessionsSent());
        String sent = ShadowLog.getLogsForTag("Tracker").get(0).msg;
        // Stripping every non-digit from a line such as "Session length: 5012 ms" leaves 5012; the
        // upper bound leaves room for clock time beyond the advanced five seconds.
        long length = Long.parseLong(sent.replaceAll("\\D", ""));
        assertTrue(sent, length >= 5000 && length < 6000);
        // A second send finds the cache empty and logs nothing more.
        Tracker.sendCachedData();
        assertEquals(1, sessionsSent());
    }

    /**
     * Counts the lines Tracker logged, one for each sent session.
     */
    private static int sessionsSent()
    {
        return ShadowLog.getLogsForTag("Tracker").size();
    }
}
