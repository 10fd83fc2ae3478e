/*
 * Stand-in for the live-wallpaper host library's input interface: an InputProcessor that also
 * hears the home screen's drop and tap commands.
 */
package com.badlogic.gdx.backends.android.livewallpaper;

import com.badlogic.gdx.InputProcessor;

public interface InputProcessorLW extends InputProcessor {
	void touchDrop(int x, int y);

	void touchTap(int x, int y);
}
