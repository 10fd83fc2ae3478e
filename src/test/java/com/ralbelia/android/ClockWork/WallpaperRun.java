package com.ralbelia.android.ClockWork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the wallpaper as the home screen would, lets it run for a few seconds and prints what
 * the scene holds. Run it with: mvn -q test -Dtest=WallpaperRun
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperRun {

	@Test
	public void run() throws InterruptedException {
		RunningWallpaper wallpaper = new RunningWallpaper(480, 800);
		Thread.sleep(3000);
		wallpaper.onGlThread(() -> {
			Transmission[] layers = wallpaper.controller.transmissions;
			for (int i = 0; i < layers.length; i++) {
				StringBuilder speeds = new StringBuilder();
				for (int g = 0; g < layers[i].numGears(); g++) {
					speeds.append(String.format(" %.2f", layers[i].getGear(g).currentSpeed()));
				}
				System.out.println("layer " + i + ": " + layers[i].numGears() + " gears, speeds (rad/s):" + speeds);
			}
			Clock clock = RunningWallpaper.field(wallpaper.controller, "clock");
			float hour = RunningWallpaper.field(clock, "hourAngle");
			float minute = RunningWallpaper.field(clock, "minuteAngle");
			float second = RunningWallpaper.field(clock, "secondAngle");
			System.out.printf("the hands show %02d:%02d:%02d%n", (int) (hour / 30), (int) (minute / 6), Math.round(second / 6) % 60);
		});
		wallpaper.stop();
	}
}
