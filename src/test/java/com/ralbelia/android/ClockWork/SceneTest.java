/*
 * Checks the scene the controller builds from the settings. Gear layers must lie inside the clock
 * face or the screen rectangle, each gear meshing with a driver and clearing the others, with
 * colours from the chosen scheme, and the gears must turn between frames. The clock parts must
 * follow the hand and pendulum settings, the hands must show the local time, and the wave must
 * start at the second hand's tip. A randomised-parts test rebuilds the scene repeatedly and
 * expects every clock part to be present. Settings are stored before each wallpaper is built, and
 * scene state is inspected inside render-thread tasks.
 */
package com.ralbelia.android.ClockWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {
	private RunningWallpaper wallpaper;

	@After
	public void stop() {
		if (wallpaper != null) wallpaper.stop();
	}

	@Test
	public void gearsFillTheClockFaceMeshingWithoutOverlapAndTurn() {
		// Both settings are stored before the wallpaper starts, so its first scene already has two
		// layers and the silver colour scheme.
		RunningWallpaper.setPreference(ClockWorkController.PREFERENCE_SECOND_LAYER, true);
		RunningWallpaper.setPreference(ClockWorkController.PREFERENCE_COLOR_SCHEME, "1");
		wallpaper = new RunningWallpaper(480, 800);
		Transmission[] layers = wallpaper.controller.transmissions;
		// Sized for the most gears a layer may hold, 12.
		float[] angles = new float[12];
		wallpaper.onGlThread(() -> {
			assertEquals(2, layers.length);
			assertSame("the second layer is driven by the first", layers[0], layers[1].parentDriver());
			for (Transmission layer : layers) {
				assertTrue(layer.numGears() > 3 && layer.numGears() <= 12);
				// On the clock face, every gear centre must lie within 2.3 of the origin.
				assertPlacedWithoutOverlap(layer, p -> p.len() <= 2.3f + 1e-4f);
			}
			for (int i = 0; i < layers[0].numGears(); i++) {
				int rgb = Color.rgb888(layers[0].getGear(i).color);
				// Color.rgb888 packs the gear colour back to 0xRRGGBB, so it can be compared
				// exactly with the scheme's table.
				assertTrue(java.util.Arrays.stream(ClockWorkController.SILVER_METAL_COLORS_LIGHT).anyMatch(c -> c == rgb));
				angles[i] = layers[0].getGear(i).angle();
			}
		});
		// Three frames later, every gear of the first layer must have turned.
		wallpaper.frames(3);
		wallpaper.onGlThread(() -> {
			for (int i = 0; i < layers[0].numGears(); i++) assertNotEquals(angles[i], layers[0].getGear(i).angle(), 1e-6f);
		});
	}

	@Test
	public void gearsFillTheScreenRectangleWithTheClockHidden() {
		RunningWallpaper.setPreference(ClockWorkController.PREFERENCE_SHOW_CLOCK, false);
		wallpaper = new RunningWallpaper(480, 800);
		wallpaper.onGlThread(() -> {
			Transmission layer = wallpaper.controller.transmissions[0];
			assertTrue(layer.numGears() > 1);
			assertPlacedWithoutOverlap(layer, p -> wallpaper.controller.rectBounds.contains(p.x, -p.y));
		});
	}

	/**
	 * Lets each test pass its placement rule as a lambda.
	 */
	interface Bounds {
		boolean contain(Vector3 centre);
	}

	// Each gear touches the gear that drives it (root + root + the taller tooth) and clears every other,
	// measured as addGear does, while the new gear is a depth behind the layer.
	private static void assertPlacedWithoutOverlap(Transmission layer, Bounds bounds) {
		// Gear 0 has no earlier gear to mesh with, so the checks start at 1.
		for (int i = 1; i < layer.numGears(); i++) {
			Gear gear = layer.getGear(i);
			assertTrue(bounds.contain(gear.position));
			int drivers = 0;
			for (int j = 0; j < i; j++) {
				Gear other = layer.getGear(j);
				float distance = Vector2.dst(gear.position.x, gear.position.y, other.position.x, other.position.y);
				// A pair meshes when its centres are exactly the two root radii plus the taller
				// tooth apart and the gears turn opposite ways. For example, roots of 0.5 and 0.3
				// with teeth of 0.1 and 0.08 mesh at 0.9.
				if (Math.abs(distance - gear.rootRadius() - other.rootRadius() - Math.max(gear.toothHeight(), other.toothHeight())) < 1e-4f
						&& gear.clockwise() != other.clockwise()) {
					drivers++;
				} else {
					// Every other pair must clear tip to tip, with the newer gear's depth added as
					// a perpendicular offset. For example, tip radii of 0.6 and 0.38 need
					// hypot(distance, depth) ≥ 0.98.
					assertTrue(Math.hypot(distance, gear.depth()) >= gear.toothRadius() + other.toothRadius() - 1e-4f);
				}
			}
			assertTrue("gear " + i + " meshes with a driver", drivers >= 1);
		}
	}

	@Test
	public void clockShowsTheLocalTimeWithTheChosenParts() {
		// Hand set 3 must select the hand_min3 mesh, and pendulum -2 must leave the clock with no
		// pendulum.
		RunningWallpaper.setPreference(ClockWorkController.PREFERENCE_CLOCK_HANDS, "3");
		RunningWallpaper.setPreference(ClockWorkController.PREFERENCE_PENDULUM_TYPE, "-2");
		wallpaper = new RunningWallpaper(480, 800);
		ClockWorkController controller = wallpaper.controller;
		wallpaper.onGlThread(() -> {
			Clock clock = RunningWallpaper.field(controller, "clock");
			Hardware hardware = RunningWallpaper.field(controller, "hardware");
			assertSame(hardware.getMesh("hand_min3"), RunningWallpaper.field(clock, "minute"));
			assertEquals(null, RunningWallpaper.field(clock, "pendulum"));

			// updateScene is bracketed by two clock reads. If the second changed between them, the
			// exact tick check is skipped, since either second could be shown.
			long before = System.currentTimeMillis();
			controller.updateScene();
			long after = System.currentTimeMillis();
			float second = RunningWallpaper.field(clock, "secondAngle");
			float minute = RunningWallpaper.field(clock, "minuteAngle");
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(before);
			// Six degrees per second, so at 15 s the hand stands at 90.
			float ticked = now.get(Calendar.SECOND) * 6f;
			assertTrue(second == ticked || after / 1000 != before / 1000);
			// The minute hand also moves with the seconds: at 10 min 30 s it stands at (10 + 0.5)
			// × 6 = 63 degrees, within 0.2.
			assertEquals((now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60f) * 6f, minute, 0.2f);
			Vector2 tip = RunningWallpaper.field(controller, "waveStart");
			// Angles run clockwise from twelve o'clock, so x takes the sine and y the cosine. At
			// 90 degrees the tip sits at (SECOND_HAND_LENGTH, 0).
			assertEquals(Clock.SECOND_HAND_LENGTH * Math.sin(Math.toRadians(second)), tip.x, 1e-4);
			assertEquals(Clock.SECOND_HAND_LENGTH * Math.cos(Math.toRadians(second)), tip.y, 1e-4);
		});
	}

	@Test
	public void randomClockPartsStayInRange() {
		// -1 asks for a random back, hand set and pendulum.
		RunningWallpaper.setPreference(ClockWorkController.PREFERENCE_CLOCK_BACK, "-1");
		RunningWallpaper.setPreference(ClockWorkController.PREFERENCE_CLOCK_HANDS, "-1");
		RunningWallpaper.setPreference(ClockWorkController.PREFERENCE_PENDULUM_TYPE, "-1");
		wallpaper = new RunningWallpaper(480, 800);
		wallpaper.onGlThread(() -> {
			Clock clock = RunningWallpaper.field(wallpaper.controller, "clock");
			for (int i = 0; i < 40; i++) {
				// Setting resetScene before each call makes updateScene rebuild the scene, drawing
				// the random parts again, 40 times.
				ClockWorkController.resetScene = true;
				wallpaper.controller.updateScene();
				for (String part : new String[] { "back", "hour", "minute", "second", "pendulum" }) {
					assertNotNull(part, RunningWallpaper.field(clock, part));
				}
			}
		});
	}
}
