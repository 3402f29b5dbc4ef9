/*
 * Tests playback through the buttons, the seek bar, the notification and track ends. State is read
 * from screen(), the music binder and the service's saved preferences. playFor moves the looper
 * clock, so playing time passes without real waiting. titleBar joins the title and artist lines
 * that screen() prints before the button line.
 */
package com.nordatra.mymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

public class PlayerTest extends MusicTestBase {
	private String titleBar() {
		String[] lines = screen().split("\n");
		// The last line is Play or Pause, so the title is at length - 3 and the artist at length -
		// 2, however many album rows come before.
		return lines[lines.length - 3] + " / " + lines[lines.length - 2];
	}

	private void touchSeekBar(float fraction) {
		SeekBar bar = activity.findViewById(R.id.seekBar);
		// Maps the fraction into the padded track. With 10 px padding on each side and a width of
		// 220, 0.5 gives 10 + 0.5 * 200 = 110.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		// A down and an up at the same point, at mid-height, make a tap that sets the bar's
		// progress from x.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		idle();
	}

	@Test
	public void playPostsTheNotificationAndPauseSavesWhereItStopped() throws Exception {
		start(SAMPLE);
		click(R.id.play);
		assertTrue(music.isPlaying());
		assertTrue(screen().endsWith("\nPause\n"));
		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The notification's title is the track number and title, and its text is the artist.
		assertEquals("1 - Sunrise", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Ada Lark", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Sending the content intent must start MyMusic, which Robolectric records as the next
		// started activity.
		n.contentIntent.send();
		assertEquals(MyMusic.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		playFor(500);
		click(R.id.pause);
		assertFalse(music.isPlaying());
		assertTrue(screen().endsWith("\nPlay\n"));
		// Pausing removes the notification.
		assertEquals(0, shadowOf(nm).size());
		// The album is saved by its MediaStore key rather than its position, and the track by its
		// index, 0 for the first.
		assertEquals(MediaStore.Audio.keyFor("Morning Lines"), servicePrefs().getString("albumKey", null));
		assertEquals(0, servicePrefs().getInt("titleIndex", -1));
		// 500 ms of a track roughly 1500 ms long is a third, so the saved progress should be MAX /
		// 3, within MAX / 100.
		assertEquals(MAX / 3, servicePrefs().getInt("titleProgress", 0), MAX / 100);
	}

	@Test
	public void nextAndPrevMoveThroughTheAlbumAndWrap() throws Exception {
		start(SAMPLE);
		click(R.id.nextTitle);
		assertEquals("2 - Coffee / Ada Lark", titleBar());
		click(R.id.nextTitle);
		// Three steps on a three-track album wrap to the first track, and prev from the first
		// wraps to the last.
		click(R.id.nextTitle);
		assertEquals("1 - Sunrise / Ada Lark", titleBar());
		click(R.id.prevTitle);
		assertEquals("3 - Commute / Ada Lark", titleBar());
	}

	@Test
	public void theSeekBarSeeksAndAPausedSeekIsSavedAndResumed() throws Exception {
		start(SAMPLE);
		click(R.id.play);
		touchSeekBar(0.5f);
		assertEquals(MAX / 2, music.getProgress(), MAX / 50);
		click(R.id.pause);
		// While paused, a seek does not play. It is written to titleProgress, and play then starts
		// from that point.
		touchSeekBar(0.25f);
		assertEquals(MAX / 4, servicePrefs().getInt("titleProgress", 0), MAX / 50);
		click(R.id.play);
		assertEquals(MAX / 4, music.getProgress(), MAX / 50);
	}

	@Test
	public void aTrackPlayedToItsEndIsFollowedByTheNextPlaying() throws Exception {
		start(SAMPLE);
		click(R.id.play);
		// 1600 ms runs past the first track's end, so the next track must load and keep playing.
		playFor(1600);
		assertEquals("2 - Coffee / Ada Lark", titleBar());
		assertTrue(music.isPlaying());
	}

	@Test
	public void aFileThatCantBePlayedDoesNotCrashPlay() throws Exception {
		File album = tmp.newFolder("Zed", "Broken");
		Files.copy(new File(SAMPLE, "Ada Lark/Morning Lines/02 Coffee.wav").toPath(), new File(album, "01 Coffee.wav").toPath());
		// A text file named as a WAV has no readable header, so AudioDeviceStub makes
		// setDataSource throw for this second track.
		Files.write(new File(album, "02 Noise.wav").toPath(), "not a wave".getBytes());
		start(tmp.getRoot());
		click(R.id.play);
		// 1100 ms runs the first track out, so playback moves on to the broken file.
		playFor(1100);
		assertEquals("2 - Noise / Zed", titleBar());
		assertFalse(music.isPlaying());
		assertTrue(screen().endsWith("\nPlay\n"));
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).size());
		// Pressing play again on the same broken track must still neither play nor crash.
		click(R.id.play);
		assertFalse(music.isPlaying());
		assertTrue(screen().endsWith("\nPlay\n"));
	}

	@Test
	public void aPlayerErrorIsSwallowed() throws Exception {
		// A one-element array lets the lambda hand out the shadow of the player created during
		// start.
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		start(SAMPLE);
		click(R.id.play);
		// An error during play must leave the current track in place, with no move to the next.
		player[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		idle();
		assertEquals("1 - Sunrise / Ada Lark", titleBar());
	}
}
