/*
 * Tests MyMusic's album list: tapping and long-pressing rows, and the album-art cache. Each test
 * starts the service and activity through start, acts on the list's row views, drains the main
 * looper, and compares the text from screen(), where a row marked [x] is the selected album. The
 * art test reads the activity's hash map of scaled bitmaps, keyed by each cover's absolute path.
 * The cache-file test round-trips such a map through AlbumListAdapter's storeHash and loadHash.
 */
package com.nordatra.mymusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;

public class AlbumListTest extends MusicTestBase {
	/**
	 * Calls the list's long-click listener directly with the row's view, using position as both
	 * position and id. It then drains the looper so the dialog the press opens is shown, and
	 * returns Robolectric's latest dialog, so a press that opens none would hand back an older
	 * one.
	 */
	private AlertDialog longPressRow(int position) {
		albumList().getOnItemLongClickListener().onItemLongClick(albumList(), albumList().getChildAt(position), position, position);
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void tappingARowGoesToThatAlbumsFirstTrack() throws Exception {
		start(SAMPLE);
		// Moving to the second track first shows that a tap restarts at the tapped album's first
		// track rather than keeping the track index.
		click(R.id.nextTitle);
		tapRow(1);
		assertEquals("[ ] Morning Lines - Ada Lark\n[x] Night Roads - Ben Hollow\n1 - Headlights\nBen Hollow\nPlay\n", screen());
		assertEquals(1, music.getAlbumIndex());
	}

	@Test
	public void aLongPressChoosesATrackOfThatAlbum() throws Exception {
		start(SAMPLE);
		// Cancelling the track dialog must leave the selected album and track as they were.
		longPressRow(1).cancel();
		idle();
		assertEquals(START_SCREEN, screen());

		// Selecting the second album first shows that a long press on row 0 opens that row's
		// album, not the selected one.
		tapRow(1);
		AlertDialog dialog = longPressRow(0);
		assertEquals("Morning Lines", shadowOf(dialog).getTitle().toString());
		// The dialog's items are cursor rows, so titles are read from the title column in the
		// order the dialog lists them.
		ListAdapter tracks = dialog.getListView().getAdapter();
		String[] titles = new String[tracks.getCount()];
		for (int i = 0; i < titles.length; i++) {
			Cursor c = (Cursor) tracks.getItem(i);
			titles[i] = c.getString(c.getColumnIndex("title"));
		}
		assertArrayEquals(new String[] {"Sunrise", "Coffee", "Commute"}, titles);
		// Choosing item 2 selects the long-pressed album and its third track.
		shadowOf(dialog).clickOnItem(2);
		idle();
		assertEquals("[x] Morning Lines - Ada Lark\n[ ] Night Roads - Ben Hollow\n3 - Commute\nAda Lark\nPlay\n", screen());
	}

	@Test
	public void albumArtIsScaledCachedAndPreloaded() throws Exception {
		start(SAMPLE);
		String cover = new File(SAMPLE, "Ada Lark/Morning Lines/cover.png").getAbsolutePath();
		// Row 0 shows the cover scaled to 64 by 64. The very same Bitmap sits in the cache, so
		// drawing a row fills the cache.
		Bitmap shown = ((BitmapDrawable) ((ImageView) albumList().getChildAt(0).findViewById(R.id.albumArt)).getDrawable()).getBitmap();
		assertEquals(64, shown.getWidth());
		assertEquals(64, shown.getHeight());
		assertSame(shown, activity.hash.get(cover));
		// Night Roads has no cover.png, so its row falls back to the no_album_art drawable.
		ImageView noArt = albumList().getChildAt(1).findViewById(R.id.albumArt);
		assertEquals(R.drawable.no_album_art, shadowOf(noArt.getDrawable()).getCreatedFromResId());

		// Putting a different bitmap under the same key and building a fresh row shows that
		// getView takes the cached bitmap rather than reading the file again.
		Bitmap cached = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		activity.hash.put(cover, cached);
		View row = albumList().getAdapter().getView(0, null, albumList());
		assertSame(cached, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.albumArt)).getDrawable()).getBitmap());

		// With the list hidden no row is drawn, so only the preload thread can fill the cache.
		activity.hash.clear();
		albumList().setVisibility(View.GONE);
		controller.pause().resume();
		// Polls every 50 ms for at most 100 rounds, about 5 seconds, since the preload thread does
		// not run on the looper.
		for (int i = 0; i < 100 && !activity.hash.containsKey(cover); i++) Thread.sleep(50);
		assertEquals(64, activity.hash.get(cover).getWidth());
	}

	@Test
	public void theArtCacheFileGivesBackWhatWasStored() throws Exception {
		// Started with no music, so no art cache file has been stored yet and loadHash finds none.
		start(null);
		assertNull(AlbumListAdapter.loadHash(activity));
		// Six distinct colours in a 3 by 2 bitmap let the check catch swapped rows, columns or
		// channels after the round trip.
		int[] pixels = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.GRAY};
		HashMap<String, Bitmap> hash = new HashMap<>();
		hash.put("/art/a.png", Bitmap.createBitmap(pixels, 3, 2, Bitmap.Config.ARGB_8888));
		hash.put("/art/b.png", Bitmap.createBitmap(new int[] {Color.CYAN}, 1, 1, Bitmap.Config.ARGB_8888));
		AlbumListAdapter.storeHash(activity, hash);
		HashMap<String, Bitmap> back = AlbumListAdapter.loadHash(activity);
		assertEquals(hash.keySet(), back.keySet());
		Bitmap a = back.get("/art/a.png");
		int[] read = new int[6];
		// A stride of 3 reads the 3 by 2 bitmap row by row, in the same order as pixels.
		a.getPixels(read, 0, 3, 0, 0, 3, 2);
		assertEquals(3, a.getWidth());
		assertEquals(2, a.getHeight());
		assertArrayEquals(pixels, read);
		assertTrue(back.get("/art/b.png").getPixel(0, 0) == Color.CYAN);
	}
}
