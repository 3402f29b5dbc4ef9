/*
 * Checks the first screen: empty with no music, and with SAMPLE the two albums plus the first
 * track.
 */
package com.nordatra.mymusic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MyMusicTest extends MusicTestBase {
	@Test
	public void startsWithNoMusic() throws Exception {
		start(null);
		assertEquals("[x] No music found - \n1 - \n\nPlay\n", screen());
	}

	@Test
	public void startListsTheAlbumsAndTheFirstTitle() throws Exception {
		start(SAMPLE);
		assertEquals(START_SCREEN, screen());
	}
}
