/*
 * The live wallpaper service that the home screen starts. Its engine runs a ClockWorkController
 * on the host library and hands it the touch events. The service copies the settings into the
 * controller's statics when it is created and again on every change, which rebuilds the scene.
 */
package com.ralbelia.android.ClockWork;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.badlogic.gdx.ApplicationListener;
import com.eightbitmage.gdxlw.LibdgxWallpaperService;

/**
 * Settings reach the engines only through ClockWorkController's static fields, so every engine
 * this service creates shares one set of values.
 */
public class ClockWorkWallpaper extends LibdgxWallpaperService {

	// SharedPreferences holds its listeners weakly, so the service keeps this one alive.
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

	@Override
	public void onCreate() {
		super.onCreate();
		// With readAgain false the XML defaults are written only on the first call, so values
		// already stored are never overwritten by them.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Applied before the listener is registered, so the statics already hold the stored
		// settings when the first change arrives.
		applySettings(prefs);
		// Any key change re-reads every setting, not just the changed key, and resetScene is
		// raised only after the statics are written, so a rebuild triggered by the flag sees the
		// new values.
		preferenceListener = (changed, key) -> {
			applySettings(changed);
			ClockWorkController.resetScene = true;
		};
		prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
	}

	@Override
	public void onDestroy() {
		// The same listener object is unregistered, so the preferences stop calling into a
		// destroyed service.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new ClockWorkEngine();
	}

	class ClockWorkEngine extends LibdgxWallpaperEngine {
		private ClockWorkController controller;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Wallpaper engines get no touch events by default; without this call onTouchEvent
			// below is never reached.
			setTouchEventsEnabled(true);
		}

		@Override
		protected ApplicationListener createListener() {
			// Each engine keeps the controller it builds, so touches go to the scene of this
			// engine.
			controller = new ClockWorkController(ClockWorkWallpaper.this);
			return controller;
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			controller.onTouchEvent(event);
		}
	}

	static void applySettings(SharedPreferences prefs) {
		ClockWorkController.frameRateLimit = number(prefs, ClockWorkController.PREFERENCE_FRAMERATE_LIMIT, 0);
		// The stored fraction scales ADD_GEAR_SPEED on top of MIN_GEAR_SPEED; with the 0.5
		// fallback the speed is MIN_GEAR_SPEED + 0.5 * ADD_GEAR_SPEED.
		ClockWorkController.gearSpeed = ClockWorkController.MIN_GEAR_SPEED
				+ ClockWorkController.ADD_GEAR_SPEED * fraction(prefs, ClockWorkController.PREFERENCE_GEAR_SPEED, 0.5f);
		ClockWorkController.gearMovement = number(prefs, ClockWorkController.PREFERENCE_GEAR_MOVEMENT, 0);
		ClockWorkController.handMovement = number(prefs, ClockWorkController.PREFERENCE_HAND_MOVEMENT, 0);
		ClockWorkController.colorScheme = number(prefs, ClockWorkController.PREFERENCE_COLOR_SCHEME, 0);
		// On/off settings are stored as booleans, so they skip the string parsing.
		ClockWorkController.secondLayer = prefs.getBoolean(ClockWorkController.PREFERENCE_SECOND_LAYER, false);
		ClockWorkController.showClock = prefs.getBoolean(ClockWorkController.PREFERENCE_SHOW_CLOCK, true);
		ClockWorkController.clockBackType = number(prefs, ClockWorkController.PREFERENCE_CLOCK_BACK, 0);
		ClockWorkController.clockHandsType = number(prefs, ClockWorkController.PREFERENCE_CLOCK_HANDS, 0);
		ClockWorkController.pendulumType = number(prefs, ClockWorkController.PREFERENCE_PENDULUM_TYPE, 0);
		ClockWorkController.tapChangeView = prefs.getBoolean(ClockWorkController.PREFERENCE_TAP_CHANGE_VIEW, true);
		ClockWorkController.tiltSwipe = prefs.getBoolean(ClockWorkController.PREFERENCE_TILT_SWIPE, true);
		ClockWorkController.drawGlow = prefs.getBoolean(ClockWorkController.PREFERENCE_DRAW_GLOW, true);
		ClockWorkController.cameraWander = number(prefs, ClockWorkController.PREFERENCE_CAMERA_WANDER, 1);
		ClockWorkController.viewZoom = fraction(prefs, ClockWorkController.PREFERENCE_VIEW_ZOOM, 1f);
		ClockWorkController.viewPosition = fraction(prefs, ClockWorkController.PREFERENCE_VIEW_POSITION, 0.5f);
		ClockWorkController.lightMovement = number(prefs, ClockWorkController.PREFERENCE_LIGHT_MOVEMENT, 0);
		ClockWorkController.useMusicViz = prefs.getBoolean(ClockWorkController.PREFERENCE_MUSIC_VISUALIZATION, true);
	}

	// List settings are stored as strings.
	private static int number(SharedPreferences prefs, String key, int fallback) {
		// getString gives the stored text, or the fallback as text; Integer.parseInt throws
		// NumberFormatException if the stored text is not a whole number.
		return Integer.parseInt(prefs.getString(key, String.valueOf(fallback)));
	}

	private static float fraction(SharedPreferences prefs, String key, float fallback) {
		// The fallback survives the trip through its string form unchanged: 0.5f becomes "0.5" and
		// parses back to 0.5f.
		return Float.parseFloat(prefs.getString(key, String.valueOf(fallback)));
	}
}
