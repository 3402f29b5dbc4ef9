/*
 * Wraps a MediaStore query of all albums, sorted by album name, and treats the cursor's position
 * as the current album. The getters read the ALBUM and ALBUM_KEY columns at that position. The *At
 * methods read another row and then put the position back. A content observer on the cursor
 * forwards every change to the owning service's changedAlbumCursor.
 */
package com.nordatra.mymusic;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class AlbumCursor {

	public Cursor cur;
	private MusicService service;
	
	public AlbumCursor(MusicService parent) {
		
		this.service = parent;
		// The query runs through service, so service must be assigned before this call.
		cur = queryAlbums();
		
		if(parent == null) {
			throw new NullPointerException();			
		}
		else if(cur != null) {
			cur.registerContentObserver(new ContentObserver(null) {
				@Override
				public void onChange(boolean selfChange) {
					service.changedAlbumCursor(selfChange);
				}
			});
		}
		else {
			parent.toast("Album Cursor Created Null");
		}
		// Puts a non-empty cursor on its first row, so the getters read a real row straight after
		// construction.
		if(!isEmpty()) {
			cur.moveToFirst();
		}
	}
	public boolean isEmpty() {
		return(cur == null || cur.getCount() == 0);
	}
	public void gotoAlbum(int id) {
		// Ids at or beyond the row count are ignored, and the position stays where it was.
		if(!isEmpty() && id < cur.getCount()) {
			cur.moveToPosition(id);
		}
	}
	public boolean gotoAlbum(String keyWanted) {
		boolean success = false;
		if(!isEmpty()) {
			// Scans backward from the last row, so with duplicate keys the highest matching
			// position wins; on a miss the cursor is left on the first row.
			cur.moveToLast();
			while(!getCurrentAlbumKey().equals(keyWanted)) {
				if(cur.isFirst()) break;
				else cur.moveToPrevious();
			}
			if(getCurrentAlbumKey().equals(keyWanted)) success = true;
		}
		return(success);
	}
	public String getCurrentAlbum() {
		if(!isEmpty()) return cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM));
		else return(null);
	}
	public String getCurrentAlbumKey() {
		if(!isEmpty()) return(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY)));
		else return(null);
	}
	public String getAlbumKeyAt(int id) {
		// Throws NullPointerException when there are no rows rather than returning null. The saved
		// position is restored, so the current album does not change.
		if(!isEmpty()) {
			int saved_position = cur.getPosition();
			cur.moveToPosition(id);
			String ret = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY));
			cur.moveToPosition(saved_position);
			return(ret);
		}
		else throw( new NullPointerException());
	}
	public String getAlbumNameAt(int id) {
		if(!isEmpty()) {
			int saved_position = cur.getPosition();
			cur.moveToPosition(id);
			String ret = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM));
			cur.moveToPosition(saved_position);
			return(ret);
		}
		else throw(new NullPointerException());
	}
	private Cursor queryAlbums() {
		Uri target = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		// A null projection returns every column of the albums table.
		Cursor cur = service.getContentResolver().query(target, null, null, null, MediaStore.Audio.Media.ALBUM + " ASC");
		return(cur);
	}
}
