package com.nordatra.mymusic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;

/**
 * Wraps a cursor over one album's tracks ordered by track number; next and prev wrap around.
 */
public class TitleCursor {
	private MusicService service;
	public Cursor cur;
	
	private static final Uri mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	
	/**
	 * Opens the tracks of album albumKey and moves to position index (0 = first track)
	 */
	public TitleCursor(MusicService service, String albumKey, int index){
		this.service = service;
		cur = queryTitles(service, albumKey);
		if (!isEmpty()){
			// Unlike moveTo, index is not range-checked here.
			cur.moveToPosition(index);
		}
	}
	
	/**
	 * @param context The Context reference
	 * @param albumKey The album key to filter by
	 * @return A reference to a cursor with all song data for the given album in ascending order on the track number 
	 */
	public static Cursor queryTitles(Context context, String albumKey){
		String where = Audio.Media.ALBUM_KEY + "=?";
		ContentResolver cr = context.getContentResolver();
		// The album key is bound as a selection argument. A null key becomes the string "null",
		// which matches no album.
		Cursor cursor = cr.query(mediaUri, null, where, new String[]{String.valueOf(albumKey)}, Audio.Media.TRACK+" ASC");
		
		return cursor;
	}	
	
	public void next(){
		if (!isEmpty()){
			if (cur.isLast())
				cur.moveToFirst();
			else
				cur.moveToNext();
		}
	}
	
	/** Move
	 * 
	 * @param position 0 is first track, 1 is second, etc.
	 */
	public void moveTo(int position) {
		if (!isEmpty()){
			// An index of the track count or more is ignored and the position is kept.
			if (position < cur.getCount())
				cur.moveToPosition(position);
		}
	}
	
	public void prev(){
		if (!isEmpty()){
			if (cur.isFirst())
				cur.moveToLast();
			else
				cur.moveToPrevious();
		}

	}
	
	public boolean isEmpty(){
		// A null cursor, for example from a failed query, counts as empty.
		return (cur == null || cur.getCount() == 0);
	}
	
	public String getCurrentTrackName(){
		if (!isEmpty()){
			int colIndex;
			String name;
			
			colIndex = cur.getColumnIndex(Audio.AudioColumns.TITLE);
			name = cur.getString(colIndex);
			return name;
		} else {
			// Getters throw on an empty album; callers check isEmpty() first.
			throw new NullPointerException();
		}
	}
	
	public String getCurrentArtist(){
		if (!isEmpty()){
			return cur.getString(cur.getColumnIndex(Audio.AudioColumns.ARTIST));
		} else {
			throw new NullPointerException();
		}
	}
	
	public String getCurrentTrackArtist(){
		if (!isEmpty()){
			return cur.getString(cur.getColumnIndex(Audio.AudioColumns.ARTIST));
		} else {
			throw new NullPointerException();
		}
	}
	
	public int getCurrentTrackIndex(){
		if (!isEmpty()){
			return cur.getPosition();
		} else {
			throw new NullPointerException();
		}
	}
	
	public Uri getCurrentTrackUri(){
		if (!isEmpty()){
			Uri uri;
			String uriStr;
			
		    uriStr = cur.getString(cur.getColumnIndex(Audio.AudioColumns._ID));
			// The track's content URI is the media URI plus its _ID.
			uri = Uri.withAppendedPath(mediaUri, uriStr);
			return uri;
		} else {
			throw new NullPointerException();
		}
	}

	public String getCurrentTrackKey(){
		if (!isEmpty()){
			return cur.getString(cur.getColumnIndex(Audio.AudioColumns.TITLE_KEY));
		} else {
			throw new NullPointerException();
		}
	}
}
