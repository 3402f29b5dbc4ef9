/*
 * Tests the options menu, the preferences MyMusic applies on resume, and the crash report by mail.
 * chooseMenuItem fills a RoboMenu, selects an item by its title and returns the intent the
 * activity then started. The settings screen is built from that intent, so its check boxes' keys
 * and defaults can be read.
 */
package com.nordatra.mymusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

public class SettingsTest extends MusicTestBase {
	private Intent chooseMenuItem(String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// The item is found by its title text, so a renamed item breaks the lookup.
		activity.onOptionsItemSelected(menu.findMenuItem(title));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void theMenuOpensSettingsAndChecksForUpdates() throws Exception {
		start(SAMPLE);
		Intent settings = chooseMenuItem("Settings");
		PreferenceScreen screen = Robolectric.buildActivity(EditPrefs.class, settings).setup().get().getPreferenceScreen();
		String[] keys = new String[screen.getPreferenceCount()];
		boolean[] checked = new boolean[keys.length];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = screen.getPreference(i).getKey();
			checked[i] = ((CheckBoxPreference) screen.getPreference(i)).isChecked();
		}
		// Keys in the order the screen lists them. Of the defaults, only smallRows starts
		// unchecked.
		assertArrayEquals(new String[] {"smallRows", "useMediaButton", "showTitleIndex", "showTitleArtist", "showSeekBar"}, keys);
		assertArrayEquals(new boolean[] {false, true, true, true, true}, checked);

		Intent market = chooseMenuItem("Check for Updates");
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// Check for Updates must open a VIEW intent that searches the store for this app's package
		// name.
		assertEquals("market://search?q=pname:com.nordatra.mymusic", market.getDataString());
	}

	@Test
	public void preferencesApplyOnResume() throws Exception {
		start(SAMPLE);
		// Writes all five keys to the default preferences and commits them synchronously, so the
		// resume sees them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("smallRows", true).putBoolean("showTitleIndex", false).putBoolean("showTitleArtist", false)
				.putBoolean("showSeekBar", false).putBoolean("useMediaButton", false).commit();
		controller.pause().resume();
		idle();
		// Small rows drop the artist names. With index and artist turned off, the title bar shows
		// only the title.
		assertEquals("[x] Morning Lines - \n[ ] Night Roads - \nSunrise\n\nPlay\n", screen());
		assertEquals(View.GONE, activity.findViewById(R.id.seekBar).getVisibility());
		// With useMediaButton off, a press must not start play.
		pressMediaButton();
		assertFalse(music.isPlaying());
	}

	@Test
	public void aCrashIsReportedByMailAndMyMusicFinishesOnReturn() throws Exception {
		start(SAMPLE);
		activity.emailException(new IllegalStateException("boom"), "testing");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] {"crash-reports@apps.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The text opens with the context word passed in and the exception, followed by its stack
		// trace.
		assertTrue(text, text.startsWith("Exception while testing.\nException: java.lang.IllegalStateException: boom\n"));
		// The trace must contain this test method's frame, since the exception was created here.
		assertTrue(text, text.contains("SettingsTest.aCrashIsReportedByMailAndMyMusicFinishesOnReturn(SettingsTest.java"));
		controller.pause().stop().restart();
		// Returning to the activity after the mail chooser must finish it.
		assertTrue(activity.isFinishing());
	}
}
