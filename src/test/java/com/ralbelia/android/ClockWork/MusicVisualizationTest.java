/*
 * Feeds a synthetic signal into the running wallpaper's probe and checks the music-driven look.
 * The wave strip must start at the second hand's tip and be bent by the waveform, the beat must
 * recolour the highlight, and the bass level and camera must follow the music. The visualization
 * setting is then turned off and on, and later the signal is replaced by silence. Each time, the
 * test expects the brass highlight, camera depth 13 and glow intensity 2. A second test checks
 * that the camera-wander setting moves the camera without music and that setting 0 puts it back.
 */
package com.ralbelia.android.ClockWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector2;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicVisualizationTest {
	/**
	 * Both arrays are shared with the Visualizer source installed by listen, so writing to them
	 * changes what the wallpaper hears next.
	 */
	private final byte[] waveform = new byte[1024], fft = new byte[1024];
	private RunningWallpaper wallpaper;

	@After
	public void stop() {
		if (wallpaper != null) wallpaper.stop();
	}

	private boolean musicPlaying() {
		// The private flag read by reflection is unboxed, so a null field would throw
		// NullPointerException.
		return RunningWallpaper.<Boolean>field(wallpaper.controller, "musicPlaying");
	}

	/**
	 * Checks the condition once per render-thread round trip, up to 300 times, and fails with the
	 * given message if it never held. The one-element array carries the result out of the lambda.
	 */
	private void await(String what, BooleanSupplier condition) {
		boolean[] met = new boolean[1];
		for (int i = 0; i < 300 && !met[0]; i++) wallpaper.onGlThread(() -> met[0] = condition.getAsBoolean());
		assertTrue(what, met[0]);
	}

	@Test
	public void musicDrivesTheWaveGlowAndCameraUntilItStops() {
		wallpaper = new RunningWallpaper(480, 800);
		ClockWorkController controller = wallpaper.controller;
		EnergyProbe probe = RunningWallpaper.field(controller, "energyProbe");
		// listen fills waveform with 128s, so the sine must be written after the call.
		RunningWallpaper.listen(probe, waveform, fft);
		// A sine with a period of 128 samples and an amplitude of 100 around the silent level 128,
		// giving values from 28 to 228 before the byte cast.
		for (int i = 0; i < waveform.length; i++) waveform[i] = (byte) (128 + 100 * Math.sin(i * Math.PI / 64));
		fft[0] = 90; // the 10 Hz bass lies in bin 0
		PerspectiveCamera camera = RunningWallpaper.field(controller, "camera");

		// Detection is polled rather than checked after a fixed number of frames.
		await("music is detected", this::musicPlaying);
		await("the beat changes the highlight colour", () -> !isBrass(ClockWorkController.specColor));
		wallpaper.onGlThread(() -> {
			// bassHi is expected near the 90 placed in FFT bin 0, within 10.
			assertEquals(90f, RunningWallpaper.<Float>field(controller, "bassHi"), 10f);
			assertNotEquals("the camera wanders", 13f, camera.position.z, 0.01f);
			WaveMesh wave = RunningWallpaper.field(controller, "wave");
			float[] strip = new float[wave.getNumVertices() * 5];
			wave.getVertices(strip);
			Vector2 start = RunningWallpaper.field(controller, "waveStart");
			Vector2 end = RunningWallpaper.field(controller, "waveEnd");
			// Each vertex holds five floats with x and y first, and vertices come in pairs across
			// the strip. Averaging vertices 0 and 1 therefore gives the wave's first centre point.
			assertEquals("the wave starts at the second hand's tip", start.x, (strip[0] + strip[5]) / 2, 1e-4f);
			assertEquals(start.y, (strip[1] + strip[6]) / 2, 1e-4f);
			// On a straight line, the second centre point would lie 1/63 of the way from start to
			// end. The waveform must push it more than 0.01 off that point.
			Vector2 straight = start.cpy().lerp(end, 1 / 63f);
			assertTrue("the waveform bends it", straight.dst((strip[10] + strip[15]) / 2, (strip[11] + strip[16]) / 2) > 0.01f);
		});

		// Turning the setting off must kill the timer and restore the resting look within a few
		// frames.
		RunningWallpaper.setPreference(ClockWorkController.PREFERENCE_MUSIC_VISUALIZATION, false);
		wallpaper.frames(5);
		wallpaper.onGlThread(() -> assertNull("the timer is killed", RunningWallpaper.field(controller, "waveTimer")));
		assertLookReset(controller, camera);

		RunningWallpaper.setPreference(ClockWorkController.PREFERENCE_MUSIC_VISUALIZATION, true);
		await("music is detected again", this::musicPlaying);
		// Writing 128s makes the source silent, and the running wallpaper must notice this on its
		// own.
		Arrays.fill(waveform, (byte) 128);
		await("silence is detected", () -> !musicPlaying());
		assertLookReset(controller, camera);
	}

	/**
	 * Gives the look five frames to return before checking it. The bloom object is read by
	 * reflection, so it must still exist.
	 */
	private void assertLookReset(ClockWorkController controller, PerspectiveCamera camera) {
		wallpaper.frames(5);
		wallpaper.onGlThread(() -> {
			assertTrue(isBrass(ClockWorkController.specColor));
			assertEquals(13f, camera.position.z, 0.01f);
			assertEquals(2f, RunningWallpaper.<Float>field(RunningWallpaper.field(controller, "bloom"), "bloomIntensity"), 0f);
		});
	}

	/**
	 * Compares only red, green and blue, ignoring alpha, against COLOR_LIGHT_BRASS unpacked from
	 * its 0xRRGGBB form.
	 */
	private static boolean isBrass(Color color) {
		Color brass = new Color();
		Color.rgb888ToColor(brass, ClockWorkController.COLOR_LIGHT_BRASS);
		return color.r == brass.r && color.g == brass.g && color.b == brass.b;
	}

	@Test
	public void cameraWanderAlwaysMovesWithoutMusicAndNeverKeepsTheView() {
		// Stored before the wallpaper is built, so the first frames already wander.
		RunningWallpaper.setPreference(ClockWorkController.PREFERENCE_CAMERA_WANDER, "2");
		wallpaper = new RunningWallpaper(480, 800);
		PerspectiveCamera camera = RunningWallpaper.field(wallpaper.controller, "camera");
		wallpaper.frames(2);
		wallpaper.onGlThread(() -> {
			assertFalse(musicPlaying());
			float shot = RunningWallpaper.<Float>field(wallpaper.controller, "cameraTime");
			assertTrue(shot >= 8 && shot <= 12);
			assertNotEquals(13f, camera.position.z, 0.01f);
		});
		// Setting 0 must bring the camera back to z 13 within one frame, to 1e-4.
		RunningWallpaper.setPreference(ClockWorkController.PREFERENCE_CAMERA_WANDER, "0");
		wallpaper.frames(1);
		wallpaper.onGlThread(() -> assertEquals(13f, camera.position.z, 1e-4f));
	}
}
