/*
 * Stand-in for the live-wallpaper host library's listener interface: the calls that the host
 * makes on a wallpaper besides those of ApplicationListener.
 */
package com.eightbitmage.gdxlw;

public interface LibdgxWallpaperListener {
	void offsetChange(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
			int xPixelOffset, int yPixelOffset);

	void setIsPreview(boolean isPreview);
}
