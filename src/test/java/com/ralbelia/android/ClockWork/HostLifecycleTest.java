/*
 * Drives a wallpaper started by RunningWallpaper through its host lifecycle and checks how the
 * controller reacts. The light direction is checked under each light-movement setting, fed by a
 * shadow accelerometer. The glow buffer and camera sizes are checked across portrait and landscape
 * resizes, textures must be reloaded when visibility returns, and stop must free the scene. Each
 * test keeps its wallpaper in a field so the @After method stops it even when an assertion fails.
 * Controller state is read through static fields or by reflection on private fields, inside
 * render-thread tasks.
 */
package com.ralbelia.android.ClockWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class HostLifecycleTest {
	private RunningWallpaper wallpaper;

	@After
	public void stop() {
		// The field is null when the constructor threw, or when a test already stopped the
		// wallpaper and cleared the field, as destroyDisposesTheScene does.
		if (wallpaper != null) wallpaper.stop();
	}

	@Test
	public void lightIsFixedFollowsTheTiltOrSweepsByItself() {
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before the wallpaper is built, and the later events go to whatever
		// listeners the running wallpaper registered on this manager.
		sensors.addSensor(accelerometer);
		wallpaper = new RunningWallpaper(480, 800);
		wallpaper.frames(10);
		Vector3 fixed = ClockWorkController.shineLight.cpy();
		// Before any setting change or sensor event, the pitch holds -5, and the light direction
		// is saved as the fixed reference.
		assertEquals(-5f, ClockWorkController.pitch, 0f);

		RunningWallpaper.setPreference(ClockWorkController.PREFERENCE_LIGHT_MOVEMENT, "1");
		// An accelerometer reading whose gravity gives a pitch of 30 degrees.
		sensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, -4.9f, 8.487f }).build());
		wallpaper.frames(10);
		wallpaper.onGlThread(() -> {
			// The gravity length is sqrt(4.9² + 8.487²) ≈ 9.8, and 4.9 / 9.8 = 0.5 is the sine of
			// 30 degrees. The test expects a phoneNormalRotateX of 10 at that pitch.
			assertEquals(30f, ClockWorkController.pitch, 0.1f);
			assertEquals(10f, ClockWorkController.phoneNormalRotateX, 0.1f);
			// Following the tilt must move the light off the fixed direction saved at the start.
			assertNotEquals(fixed.y, ClockWorkController.shineLight.y, 0.1f);
		});

		RunningWallpaper.setPreference(ClockWorkController.PREFERENCE_LIGHT_MOVEMENT, "2");
		wallpaper.frames(1);
		// The expected pitch is a sine of the controller's time shifted by one, scaled to ±10.
		// Time and pitch are read in the same render-thread task, so no frame runs between the two
		// reads.
		wallpaper.onGlThread(() -> assertEquals(Math.sin(0.6283185400806344 * (1 + ClockWorkController.time)) * 10,
				ClockWorkController.pitch, 1e-4));
	}

	@Test
	public void glowFollowsTheSettingThroughResizeAndResumeReloadsTextures() {
		wallpaper = new RunningWallpaper(480, 800);
		ClockWorkController controller = wallpaper.controller;
		// The resizes are called directly inside one render-thread task, so no frame can rebuild
		// anything between them and the checks.
		wallpaper.onGlThread(() -> {
			PerspectiveCamera camera = RunningWallpaper.field(controller, "camera");
			assertEquals(60f, camera.fieldOfView, 0f);
			// The glow buffer is the surface size times 0.15: 480×800 gives 72×120, and the
			// landscape resize swaps it to 120×72.
			assertBloom(controller, 72, 120);
			controller.resize(800, 480);
			assertEquals("landscape narrows the view", 30f, camera.fieldOfView, 0f);
			assertBloom(controller, 120, 72);

			// With glow off, the next resize drops the bloom object instead of rebuilding it.
			ClockWorkController.drawGlow = false;
			controller.resize(480, 800);
			assertNull(RunningWallpaper.field(controller, "bloom"));
		});
		// The texture is taken before hiding, so the one loaded on resume can be compared by
		// identity.
		Texture before = RunningWallpaper.field(controller, "hardwareTex");
		// Hiding and then showing again stands for a pause and resume. Glow is switched back on
		// while hidden, so the resume must rebuild it at portrait size.
		wallpaper.engine.onVisibilityChanged(false);
		wallpaper.onGlThread(() -> ClockWorkController.drawGlow = true);
		wallpaper.engine.onVisibilityChanged(true);
		wallpaper.onGlThread(() -> {
			assertBloom(controller, 72, 120);
			assertNotSame("textures are reloaded", before, RunningWallpaper.field(controller, "hardwareTex"));
			// A handle of 0 means the texture's GL object was deleted.
			assertEquals("the old ones are freed", 0, before.getTextureObjectHandle());
		});
	}

	/**
	 * Reads the private bloom and its scene buffer by reflection, so the check depends on those
	 * two field names.
	 */
	private static void assertBloom(ClockWorkController controller, int width, int height) {
		Object bloom = RunningWallpaper.field(controller, "bloom");
		assertNotNull(bloom);
		FrameBuffer scene = RunningWallpaper.field(bloom, "scene");
		assertEquals(width, scene.getWidth());
		assertEquals(height, scene.getHeight());
	}

	@Test
	public void destroyDisposesTheScene() {
		wallpaper = new RunningWallpaper(480, 800);
		// The count is taken while the scene is live. After stop it must have dropped by six,
		// covering the scene's shaders and the glow's shaders.
		int shaders = ShaderProgram.getNumManagedShaderPrograms();
		Pixmap hardware = RunningWallpaper.field(wallpaper.controller, "hardwarePM");
		Texture texture = RunningWallpaper.field(wallpaper.controller, "hardwareTex");
		EnergyProbe probe = RunningWallpaper.field(wallpaper.controller, "energyProbe");
		Transmission layer = wallpaper.controller.transmissions[0];
		// References are taken before stop, so the objects can still be inspected after the
		// controller has let go of them.
		wallpaper.stop();
		assertTrue(hardware.isDisposed());
		assertEquals(0, texture.getTextureObjectHandle());
		assertEquals(0, layer.numGears());
		assertEquals("the scene's and the glow's", shaders - 6, ShaderProgram.getNumManagedShaderPrograms());
		assertNull("the music timer is stopped", RunningWallpaper.field(wallpaper.controller, "waveTimer"));
		// Once the probe's Visualizer has been released, calling it fails with
		// IllegalStateException.
		assertThrows("the probe is released", IllegalStateException.class, probe.visualizer::getEnabled);
		// Cleared so the @After method does not stop an engine that is already destroyed.
		wallpaper = null;
	}
}
