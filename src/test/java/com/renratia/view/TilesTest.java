/*
 * Robolectric tests for the settings and parents tiles that sit over the activity's content view.
 * Each test gets a fresh activity that the controller field takes through setup(). Each test shows
 * one tile and reads it back as the content's child at index 1, after the child already there.
 * Taps are counted in the UnityLog record, and ShadowSystemClock.advanceBy steps the clock past
 * the tiles' one-second tap limits.
 */
package com.renratia.view;

import static com.renratia.UnityLog.calls;
import static com.renratia.UnityLog.message;
import static org.junit.Assert.*;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renratia.activity.RenraTiaNativeActivity;
import com.renratia.parents.ParentsTile;
import com.renratia.settings.SettingsTile;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TilesTest {

	private final ActivityController<RenraTiaNativeActivity> controller =
			Robolectric.buildActivity(RenraTiaNativeActivity.class).setup();
	private final ViewGroup content = controller.get().findViewById(android.R.id.content);

	/**
	 * Counts how often the record holds the message to TocaGrowTool's method with OK, so repeated
	 * taps add up instead of only being found.
	 */
	private static int taps(String method) {
		return Collections.frequency(calls(), message("TocaGrowTool", method, "OK"));
	}

	@Test
	public void settingsTileShowsHidesAndSendsAtMostOneTapASecond() {
		SettingsTile settingsTile = new SettingsTile(controller.get());
		settingsTile.ShowSettingsTile();
		View tile = content.getChildAt(1);
		assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) tile.getLayoutParams()).gravity);
		settingsTile.HideSettingsTile();
		assertEquals(View.GONE, tile.getVisibility());
		settingsTile.ShowSettingsTile();
		settingsTile.ShowSettingsTile();
		assertEquals(View.VISIBLE, tile.getVisibility());
		// There are still two children after three shows, so showing again reuses the same tile
		// instead of adding another.
		assertEquals(2, content.getChildCount());

		// Clicks land at 0 s, 1 s, 1 s and 2 s and only two of the four reach Unity, so the two
		// clicks made at the same instant never both count.
		tile.performClick();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		tile.performClick();
		tile.performClick();
		assertEquals(1, taps("OnSettingsTap"));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		tile.performClick();
		assertEquals(2, taps("OnSettingsTap"));
	}

	@Test
	public void settingsTileIsLaidOutAgainOnResume() {
		new SettingsTile(controller.get()).ShowSettingsTile();
		View tile = content.getChildAt(1);
		controller.pause();
		// Measuring and laying out by hand clears the pending layout request, so the later
		// assertion passes only if resume() asks for a new layout.
		tile.measure(0, 0);
		tile.layout(0, 0, 1, 1);
		assertFalse(tile.isLayoutRequested());
		controller.resume();
		assertTrue(tile.isLayoutRequested());
	}

	@Test
	public void parentsTileShowsHidesAndSendsTapsFromASecondAfterItWasMade() {
		ParentsTile parentsTile = new ParentsTile(controller.get());
		parentsTile.ShowParentsTile();
		View tile = content.getChildAt(1);
		assertEquals(Gravity.TOP | Gravity.LEFT, ((FrameLayout.LayoutParams) tile.getLayoutParams()).gravity);
		// A click at the instant the tile was made is dropped, and the same click one second later
		// is sent.
		tile.performClick();
		assertEquals(0, taps("OnParentsTap"));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		tile.performClick();
		assertEquals(1, taps("OnParentsTap"));

		parentsTile.HideParentsTile();
		assertEquals(View.GONE, tile.getVisibility());
		parentsTile.ShowParentsTile();
		assertEquals(View.VISIBLE, tile.getVisibility());
		assertEquals(2, content.getChildCount());
	}
}
