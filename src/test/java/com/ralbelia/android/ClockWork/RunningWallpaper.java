package com.ralbelia.android.ClockWork;

import android.preference.PreferenceManager;

import com.badlogic.gdx.Gdx;
import com.eightbitmage.gdxlw.LibdgxWallpaperService.LibdgxWallpaperEngine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVisualizer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Plays the home screen's part: starts the wallpaper service and its engine on a visible surface. */
class RunningWallpaper {
	final ServiceController<ClockWorkWallpaper> service;
	final LibdgxWallpaperEngine engine;
	final ClockWorkController controller;

	RunningWallpaper(int width, int height) {
		service = Robolectric.buildService(ClockWorkWallpaper.class).create();
		engine = (LibdgxWallpaperEngine) service.get().onCreateEngine();
		engine.onCreate(null);
		engine.onSurfaceChanged(null, 0, width, height);
		engine.onVisibilityChanged(true);
		controller = field(engine, "controller");
		onGlThread(() -> {}); // runs once create is done, before the first frame
		EnergyProbe probe = field(controller, "energyProbe");
		listen(probe, new byte[1024], new byte[1024]);
		frames(2);
	}

	/** Runs the task on the render thread between two frames and waits for it. */
	void onGlThread(Runnable task) {
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] failure = new Throwable[1];
		Gdx.app.postRunnable(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
			done.countDown();
		});
		try {
			if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("render thread did not answer");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (failure[0] instanceof Error) throw (Error) failure[0];
		if (failure[0] != null) throw new RuntimeException(failure[0]);
	}

	/** Waits until the render thread has drawn at least the given number of frames. */
	void frames(int count) {
		for (int i = 0; i <= count; i++) onGlThread(() -> {});
	}

	/** Feeds the probe's Visualizer a 44.1 kHz output mix; silent while the waveform holds 128s. */
	static void listen(EnergyProbe probe, byte[] waveform, byte[] fft) {
		Arrays.fill(waveform, (byte) 128);
		ShadowVisualizer visualizer = Shadow.extract(probe.visualizer);
		visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
			@Override public int getSamplingRate() { return 44100000; }
			@Override public int getWaveForm(byte[] b) { System.arraycopy(waveform, 0, b, 0, b.length); return 0; }
			@Override public int getFft(byte[] b) { System.arraycopy(fft, 0, b, 0, b.length); return 0; }
		});
	}

	void stop() {
		engine.onDestroy();
		service.destroy();
	}

	/** Stores a setting as the settings screen would, which the running wallpaper hears. */
	static void setPreference(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
	}

	/** Stores a list setting, kept as a string like the settings screen keeps it. */
	static void setPreference(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
