/*
 * Copies every row of an album cursor into four parallel arrays, so index i in each array
 * describes the same row i. A null or empty cursor leaves all four arrays null.
 */
package com.nordatra.mymusic;

import android.database.Cursor;
import android.provider.MediaStore;

public class AlbumList {
	public String[] albumNames;
	public String[] albumArtists;
	public String[] albumArt;
	public String[] albumKeys;
	
	public int describeContents() {
		return(0);
	}
	public AlbumList(Cursor cur) {
		if(cur == null || cur.getCount() <= 0) {
			albumNames = null;
			albumArtists = null;
			albumArt = null;
			albumKeys = null;
		}
		else {
			// The caller's cursor position is saved here and restored after the copy.
			int savedPosition = cur.getPosition();
			if(cur!= null && cur.getCount() > 0) {
				albumNames = new String[cur.getCount()];
				albumArtists = new String[cur.getCount()];
				albumArt = new String[cur.getCount()];
				albumKeys = new String[cur.getCount()];
			}
			cur.moveToFirst();
			// The loop is bounded by the row count. The isLast guard stops a move past the end, so
			// on the last pass the cursor stays on the final row.
			for(int i = 0; i < cur.getCount(); i++) {
				albumNames[i] = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM));
				albumArtists[i] = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST));
				albumArt[i] = cur.getString(cur.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
				albumKeys[i] = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY));
				if(!cur.isLast()) cur.moveToNext();
			}
			cur.moveToPosition(savedPosition);
		}
	}
	/**
	 * The arrays are stored as given, and callers keep them aligned by index.
	 */
	public AlbumList(String[] albumNames, String[] albumArtists, String[] albumArt, String[] albumKeys) {
		this.albumNames = albumNames;
		this.albumArtists = albumArtists;
		this.albumArt = albumArt;
		this.albumKeys = albumKeys;
	}
	
}
