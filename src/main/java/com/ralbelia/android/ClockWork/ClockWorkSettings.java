/*
 * The settings screen that the wallpaper picker opens: every setting of xml/settings, stored in
 * the default shared preferences that ClockWorkWallpaper listens to.
 */
package com.ralbelia.android.ClockWork;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class ClockWorkSettings extends PreferenceActivity {

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
