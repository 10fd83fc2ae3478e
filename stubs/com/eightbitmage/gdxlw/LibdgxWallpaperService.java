/*
 * Stand-in for the live-wallpaper host library, which no registry serves. A WallpaperService whose
 * engine runs a libGDX ApplicationListener on the headless backend, drawing through HeadlessGL20:
 * the first surface creates and sizes the listener on the application's own thread, as a GL
 * thread would; later sizes, visibility and destruction reach it there. Gdx.input reports pitch
 * and roll from the accelerometer.
 */
package com.eightbitmage.gdxlw;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.graphics.GL20;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class LibdgxWallpaperService extends WallpaperService {

	public abstract class LibdgxWallpaperEngine extends Engine {
		protected ApplicationListener listener;
		protected HeadlessApplication app;
		private final CountDownLatch disposed = new CountDownLatch(1);
		private SensorInput input;
		private boolean visible = true, paused; // paused is the render thread's own
		private volatile int width, height;

		protected abstract ApplicationListener createListener();

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			listener = createListener();
			input = new SensorInput(LibdgxWallpaperService.this);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
			super.onSurfaceChanged(holder, format, width, height);
			this.width = width;
			this.height = height;
			if (app != null) {
				app.postRunnable(() -> listener.resize(width, height));
				return;
			}
			final GL20 gl = HeadlessGL20.create();
			Gdx.gl = Gdx.gl20 = gl;
			app = new HeadlessApplication(new ApplicationListener() {
				public void create() {
					// The headless graphics has no GL nor size: this one hands out the stand-in, the
					// surface's size and the frame times.
					final MockGraphics frames = (MockGraphics) Gdx.graphics;
					Gdx.graphics = new MockGraphics() {
						public GL20 getGL20() { return gl; }
						public float getDeltaTime() { return frames.getDeltaTime(); }
						public int getWidth() { return LibdgxWallpaperEngine.this.width; }
						public int getHeight() { return LibdgxWallpaperEngine.this.height; }
					};
					Gdx.input = input;
					listener.create();
					listener.resize(width, height);
				}
				public void resize(int w, int h) { listener.resize(w, h); }
				public void render() { if (!paused) listener.render(); }
				public void pause() { listener.pause(); }
				public void resume() { listener.resume(); }
				public void dispose() {
					listener.dispose();
					disposed.countDown();
				}
			});
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (app == null || visible == this.visible) return;
			this.visible = visible;
			app.postRunnable(() -> {
				paused = !visible;
				if (visible) listener.resume();
				else listener.pause();
			});
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			if (listener instanceof LibdgxWallpaperListener) {
				((LibdgxWallpaperListener) listener).offsetChange(xOffset, yOffset, xOffsetStep, yOffsetStep,
						xPixelOffset, yPixelOffset);
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			input.release();
			if (app == null) return;
			app.exit();
			try {
				disposed.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Pitch and roll in degrees from the gravity that the accelerometer reads. */
	static class SensorInput extends MockInput implements SensorEventListener {
		private final SensorManager sensorManager;
		private volatile float pitch, roll;

		SensorInput(Context context) {
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (accelerometer != null) {
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
			}
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0], y = event.values[1], z = event.values[2];
			float g = (float) Math.sqrt(x * x + y * y + z * z);
			if (g == 0) return;
			pitch = (float) Math.toDegrees(Math.asin(-y / g));
			roll = (float) Math.toDegrees(Math.atan2(-x, z));
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		@Override
		public float getPitch() { return pitch; }

		@Override
		public float getRoll() { return roll; }

		void release() {
			sensorManager.unregisterListener(this);
		}
	}
}
