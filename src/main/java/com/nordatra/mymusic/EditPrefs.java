package com.nordatra.mymusic;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The Settings screen. Its check boxes write to the default shared preferences, which MyMusic
 * reads in applyPrefs.
 */
public class EditPrefs extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
