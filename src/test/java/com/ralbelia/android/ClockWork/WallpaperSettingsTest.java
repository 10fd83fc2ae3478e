/*
 * Checks the wallpaper as started from its service, how changes made on the settings screen reach
 * it, and how it answers taps and home-screen offsets. Settings changed through the screen's
 * preferences show up at once in the controller's static fields. A change to the number of layers
 * shows up in the scene only after a frame. Double taps are simulated with ACTION_UP events at
 * chosen times, and swipes through onOffsetsChanged.
 */
package com.ralbelia.android.ClockWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.MotionEvent;

import com.badlogic.gdx.graphics.PerspectiveCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class WallpaperSettingsTest {
	private RunningWallpaper wallpaper;

	@After
	public void stop() {
		if (wallpaper != null) wallpaper.stop();
	}

	@Test
	public void startsFromItsServiceAndDrawsGears() {
		wallpaper = new RunningWallpaper(480, 800);
		wallpaper.onGlThread(() -> {
			assertTrue(ClockWorkController.isReady);
			// With the default settings, a fresh start shows a single gear layer.
			assertEquals(1, wallpaper.controller.transmissions.length);
			assertTrue(wallpaper.controller.transmissions[0].numGears() > 1);
		});
	}

	@Test
	public void settingChangedOnTheScreenReachesTheRunningWallpaper() {
		wallpaper = new RunningWallpaper(480, 800);
		ClockWorkSettings screen = Robolectric.buildActivity(ClockWorkSettings.class).setup().get();
		((CheckBoxPreference) screen.findPreference(ClockWorkController.PREFERENCE_SECOND_LAYER)).setChecked(true);
		((ListPreference) screen.findPreference(ClockWorkController.PREFERENCE_GEAR_SPEED)).setValue("1");

		// The statics change as soon as the preferences are set, without waiting for a frame. The
		// value 1 maps to MIN_GEAR_SPEED plus one ADD_GEAR_SPEED.
		assertTrue(ClockWorkController.secondLayer);
		assertEquals(ClockWorkController.MIN_GEAR_SPEED + ClockWorkController.ADD_GEAR_SPEED, ClockWorkController.gearSpeed, 1e-6f);
		// The scene gains its second layer on the render thread, so a frame must pass first.
		wallpaper.frames(1);
		wallpaper.onGlThread(() -> assertEquals(2, wallpaper.controller.transmissions.length));
	}

	@Test
	public void doubleTapRebuildsTheSceneOnlyWhenTapChangeViewIsOn() {
		wallpaper = new RunningWallpaper(480, 800);
		Transmission[] before = wallpaper.controller.transmissions;
		// Ten seconds after the last recorded tap, so the first tap cannot pair with an earlier
		// one.
		long t = ClockWorkController.lastTapTime + 10_000;
		tap(t);
		wallpaper.frames(1);
		assertSame("a single tap keeps the scene", before, wallpaper.controller.transmissions);
		// A tap 200 ms after the first counts as a double tap and rebuilds the layers.
		tap(t + 200);
		wallpaper.frames(1);
		assertNotSame(before, wallpaper.controller.transmissions);

		RunningWallpaper.setPreference(ClockWorkController.PREFERENCE_TAP_CHANGE_VIEW, false);
		wallpaper.frames(1);
		before = wallpaper.controller.transmissions;
		// Ten seconds after the earlier taps; the pair is 100 ms apart but must keep the scene
		// while the setting is off.
		tap(t + 10_000);
		tap(t + 10_100);
		wallpaper.frames(1);
		assertSame(before, wallpaper.controller.transmissions);
	}

	@Test
	public void homeScreenSwipeMovesTheViewOnlyWithTiltSwipe() {
		wallpaper = new RunningWallpaper(480, 800);
		PerspectiveCamera camera = RunningWallpaper.field(wallpaper.controller, "camera");
		// An x offset of 1 with a step of 0.25 is the last home screen. After 40 frames the camera
		// is expected at x 3.
		wallpaper.engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, -480, 0);
		wallpaper.frames(40);
		wallpaper.onGlThread(() -> assertEquals(3f, camera.position.x, 0.01f));

		RunningWallpaper.setPreference(ClockWorkController.PREFERENCE_TILT_SWIPE, false);
		RunningWallpaper.setPreference(ClockWorkController.PREFERENCE_VIEW_POSITION, "0.25");
		RunningWallpaper.setPreference(ClockWorkController.PREFERENCE_VIEW_ZOOM, "0");
		// With tilt swipe off, the camera position and zoom come from the stored view settings.
		wallpaper.engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
		wallpaper.frames(1);
		wallpaper.onGlThread(() -> {
			assertEquals("view position 0.25 sits left of centre", -1.5f, camera.position.x, 1e-4f);
			assertEquals("zoom 0 is the closest view", 5f, camera.position.z, 1e-4f);
		});
	}

	/**
	 * Sends only an ACTION_UP event stamped with the given time, with its down time 50 ms earlier.
	 */
	private void tap(long time) {
		wallpaper.engine.onTouchEvent(MotionEvent.obtain(time - 50, time, MotionEvent.ACTION_UP, 10, 10, 0));
	}
}
