package com.renratia.activity;

import static com.renratia.UnityLog.calls;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RenraTiaNativeActivityTest
{
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    private final ActivityController<RenraTiaNativeActivity> controller =
            Robolectric.buildActivity(RenraTiaNativeActivity.class);

    @Test
    public void startShowsThePlayerFullScreen()
    {
        RenraTiaNativeActivity activity = controller.setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View player = content.getChildAt(0);
        assertTrue(player instanceof UnityPlayer);
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(IMMERSIVE, content.getSystemUiVisibility() & IMMERSIVE);
        assertEquals(List.of("UnityPlayer created for RenraTiaNativeActivity", "init(gles_mode=1)",
                "resume()"), calls());
    }
}
