/*
 * Tests the events the service reacts to: a new service after a destroy, media-button presses,
 * phone calls, and the card being ejected, mounted and scanned. Broadcasts go out through the
 * application, and call states through Robolectric's telephony shadow. Each test reads the outcome
 * from screen() and the music binder.
 */
package com.nordatra.mymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.nio.file.Files;

public class ServiceEventsTest extends MusicTestBase {
	@Test
	public void aNewServiceComesBackToWherePlayingWasPaused() throws Exception {
		start(SAMPLE);
		tapRow(1);
		click(R.id.nextTitle);
		click(R.id.play);
		// Seeks halfway through the binder, then pauses, so the album, track and position are
		// saved.
		music.seekTo(MAX / 2);
		idle();
		click(R.id.pause);
		// Destroying the activity and then the service, and starting again, builds fresh ones that
		// must restore from the saved preferences.
		controller.pause().stop().destroy();
		service.destroy();

		start(SAMPLE);
		assertEquals("[ ] Morning Lines - Ada Lark\n[x] Night Roads - Ben Hollow\n2 - Rain\nBen Hollow\nPlay\n", screen());
		// The position is restored before play, and it is kept when play starts.
		assertEquals(MAX / 2, music.getProgress(), MAX / 50);
		click(R.id.play);
		assertEquals(MAX / 2, music.getProgress(), MAX / 50);
	}

	@Test
	public void theMediaButtonPlaysPausesAndSkips() throws Exception {
		start(SAMPLE);
		// The service times the presses by the wall clock.
		pressMediaButton();
		assertTrue(music.isPlaying());
		// Waiting 600 ms keeps the presses apart, so the first plays and the second pauses.
		Thread.sleep(600);
		pressMediaButton();
		assertFalse(music.isPlaying());
		assertEquals("1 - Sunrise", screen().split("\n")[2]);
		Thread.sleep(600);
		pressMediaButton();
		// Two presses in quick succession count as a skip to the next track rather than two
		// toggles.
		pressMediaButton();
		assertEquals("2 - Coffee", screen().split("\n")[2]);
	}

	@Test
	public void aCallPausesPlayingMusicAndItsEndResumesIt() throws Exception {
		start(SAMPLE);
		ShadowTelephonyManager phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
		click(R.id.play);
		// A ringing phone during play must hold progress still across 300 ms of looper time.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		int progress = music.getProgress();
		playFor(300);
		assertEquals(progress, music.getProgress());
		// When the call ends, playing resumes and progress grows.
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		playFor(300);
		assertTrue(music.getProgress() > progress);

		click(R.id.pause);
		// A call that comes and goes while paused must not start playing.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		progress = music.getProgress();
		playFor(300);
		assertEquals(progress, music.getProgress());

		// A pause during the call holds after it.
		click(R.id.play);
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		click(R.id.pause);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		progress = music.getProgress();
		playFor(300);
		assertEquals(progress, music.getProgress());
	}

	@Test
	public void aCardWithNoMusicCanBeEjected() throws Exception {
		// An empty folder gives no albums, and ejecting it must still leave the no-music screen.
		start(tmp.getRoot());
		broadcast(Intent.ACTION_MEDIA_EJECT, tmp.getRoot().getPath());
		assertEquals("[x] No music found - \n1 - \n\nPlay\n", screen());
	}

	@Test
	public void ejectMountAndScanFollowTheCard() throws Exception {
		// A copy is used because the test adds an album to the folder.
		File dir = copyOfSample();
		start(dir);
		click(R.id.play);
		// Ejecting the folder's path stops play and empties the list. Mounting it again restores
		// START_SCREEN.
		broadcast(Intent.ACTION_MEDIA_EJECT, dir.getPath());
		assertEquals("[x] No music found - \n1 - \n\nPlay\n", screen());
		assertFalse(music.isPlaying());
		broadcast(Intent.ACTION_MEDIA_MOUNTED, dir.getPath());
		assertEquals(START_SCREEN, screen());

		File album = new File(dir, "Cy Moss/Evening Tide");
		album.mkdirs();
		Files.copy(new File(SAMPLE, "Ben Hollow/Night Roads/02 Rain.wav").toPath(), new File(album, "01 Dusk.wav").toPath());
		// The provider re-indexes first, then the scanner-finished broadcast makes the list show
		// the new album, while the selection stays on the same album.
		StartMyMusic.provider.scan();
		broadcast(Intent.ACTION_MEDIA_SCANNER_FINISHED, dir.getPath());
		assertEquals("[ ] Evening Tide - Cy Moss\n[x] Morning Lines - Ada Lark\n[ ] Night Roads - Ben Hollow\n"
				+ "1 - Sunrise\nAda Lark\nPlay\n", screen());
	}
}
