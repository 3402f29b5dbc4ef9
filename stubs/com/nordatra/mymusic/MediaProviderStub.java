/*
 * Stand-in for Android's media provider (MediaStore, authority "media") and its media scanner,
 * which Robolectric does not have. It indexes a music folder laid out as
 * <folder>/<Artist>/<Album>/<NN> <Title>.wav into an in-memory SQLite database and answers the
 * album and track queries that My Music makes. Each track is handed to AudioDeviceStub.
 */
package com.nordatra.mymusic;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaProviderStub extends ContentProvider {
	/** The folder that the next created provider indexes. */
	public static File musicDir;

	private static final Pattern TRACK = Pattern.compile("(\\d+) (.+)\\.wav");
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, title_key TEXT,"
				+ " artist TEXT, album TEXT, album_key TEXT, track INTEGER)");
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, album_key TEXT, artist TEXT, album_art TEXT)");
		scan();
		return true;
	}

	/** Indexes the music folder anew, as the media scanner does before it broadcasts that it finished. */
	public void scan() {
		db.delete("audio", null, null);
		db.delete("albums", null, null);
		for (File artist : list(musicDir)) {
			for (File album : list(artist)) {
				String albumKey = MediaStore.Audio.keyFor(album.getName());
				boolean hasTracks = false;
				for (File file : list(album)) {
					Matcher m = TRACK.matcher(file.getName());
					if (!file.isFile() || !m.matches()) continue;
					ContentValues track = new ContentValues();
					track.put("_data", file.getAbsolutePath());
					track.put("title", m.group(2));
					track.put("title_key", MediaStore.Audio.keyFor(m.group(2)));
					track.put("artist", artist.getName());
					track.put("album", album.getName());
					track.put("album_key", albumKey);
					track.put("track", Integer.parseInt(m.group(1)));
					long id = db.insert("audio", null, track);
					AudioDeviceStub.add(getContext(), ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), file);
					hasTracks = true;
				}
				if (!hasTracks) continue;
				File cover = new File(album, "cover.png");
				ContentValues row = new ContentValues();
				row.put("album", album.getName());
				row.put("album_key", albumKey);
				row.put("artist", artist.getName());
				row.put("album_art", cover.isFile() ? cover.getAbsolutePath() : null);
				db.insert("albums", null, row);
			}
		}
	}

	private static File[] list(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) return new File[0];
		Arrays.sort(files);
		return files;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = uri.equals(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI) ? "albums" : "audio";
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
