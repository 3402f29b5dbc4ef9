package com.nordatra.mymusic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyMusicTest {
	@Test
	public void startsWithNoMusic() {
		StartMyMusic.startService(null);
		MyMusic activity = StartMyMusic.launch().get();
		assertEquals("[x] No music found - \n1 - \n\nPlay\n", StartMyMusic.screen(activity));
	}
}
