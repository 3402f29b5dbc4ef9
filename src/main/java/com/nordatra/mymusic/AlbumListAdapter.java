/*
 * Backs the album list view. The base adapter writes each name into its row, and this class adds
 * the artist, a thumbnail and selection styling from the parallel AlbumList arrays at the same
 * position. Thumbnails are decoded from the art file path and memoised in the activity's hash map,
 * keyed by path. The static storeHash and loadHash save that map to a private file as a version
 * string followed by one CacheEntry per bitmap, and load it back in the same order.
 */
package com.nordatra.mymusic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;

public class AlbumListAdapter extends ArrayAdapter<String> {

	MyMusic parent;
	int defaultBackgroundColor = -1;
	private static String ALBUM_ART_CACHE = "MyMusic_album_art_cache";
	private static String CACHE_V_1 = "CACHE_V_1";
	long timer = 0, total_time = 0, count = 0, min_time = 0, max_time = 0, hits = 0, misses = 0;
	private AlbumList albumList;

	public AlbumListAdapter(MyMusic parent, AlbumList list) {
		// The base adapter keeps this names array for the row text and row count.
		super(parent, R.layout.album_row, R.id.albumName, list.albumNames);
		this.parent = parent;
		this.albumList = list;	
	}
	
	/**
	 * Only the artist and art lookups use the new list. The names and count shown by the base
	 * adapter stay those given to the constructor.
	 */
	public void setAlbumList(AlbumList list) {
		this.albumList = list;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;
		try {
			// The base adapter fills R.id.albumName from albumNames[position]. If it or any later
			// step throws, the exception is reported, and the row may come back null or only
			// partly filled.
			row = super.getView(position, convertView, parent);
			ImageView albumArtView = (ImageView)row.findViewById(R.id.albumArt);
			TextView artistName = (TextView)row.findViewById(R.id.artistName);
			LinearLayout layout = (LinearLayout)row.findViewById(R.id.rowLayout);
			artistName.setText(albumList.albumArtists[position]);			
			String albumArtURI = albumList.albumArt[position];
			if(albumArtURI != null) {
				setAlbumArt(albumArtView, albumArtURI);
			}
			else {
				albumArtView.setImageResource(R.drawable.no_album_art);
			}
			if(this.parent.selectedAlbum == position) {
				this.parent.setSelectedListItem(row, position);
				
			}
			else {
				this.parent.unSelectListItem(row);
			}
			if(!this.parent.smallRows) {
				artistName.setVisibility(View.VISIBLE);
			}
			else {
				artistName.setVisibility(View.GONE);
			}
			if(this.parent.smallRows) {
				// Small rows cap the image at 40 by 40, and normal rows at 64 by 64.
				albumArtView.setMaxHeight(40);
				albumArtView.setMaxWidth(40);
			}
			else  {
				albumArtView.setMaxHeight(64);
				albumArtView.setMaxWidth(64);
			}
		}
		catch(Exception e) {
			this.parent.toast("Exception 3 in getView: " + e.toString());
			this.parent.emailException(e, "getting a list view row");
		}
		return(row);
	}
	private void setAlbumArt(ImageView art, String source) {
		parent.entry("AlbumListAdapter.setAlbumArt");
		// A cache miss decodes the file. Only a non-null bitmap is stored, so an undecodable path
		// is decoded again on every later miss.
		if(!parent.hash.containsKey(source)) {
			misses++;
			try {
				Bitmap c = getAlbumArt(parent, source);
				if(c!= null) {
					art.setImageBitmap(c);
					synchronized(parent.hash) {
						parent.hash.put(source, c);
					}
				}
				else {
					art.setImageResource(R.drawable.no_album_art);
				}
			}
			catch(Exception e) {
				parent.toast("Exception 1 in setAlbumArt: " + e.toString());
				art.setImageResource(R.drawable.no_album_art);
				parent.emailException(e, "fetching album art");
			}
		}
		else {
			hits++;
			try {
				Bitmap temp;
				temp = parent.hash.get(source);
				if(temp != null)
					art.setImageBitmap(temp);
				else
					art.setImageResource(R.drawable.no_album_art);
			}
			catch(Exception e) {
				parent.toast("Exception 2 in setAlbumArt: " + e.toString());
				art.setImageResource(R.drawable.no_album_art);
				parent.emailException(e, "setting album art from cache");
			}
		}
		parent.exit("AlbumListAdapter.setAlbumArt");
	}
	
	/**
	 * Returns null for a null or empty path, or when the file cannot be decoded.
	 */
	public static Bitmap getAlbumArt(MyMusic parent, String uri) {
		parent.entry("AlbumListAdapter.getAlbumArt");
		Bitmap c = null;
		if(uri != null && !uri.equals("")) {
			Bitmap b = BitmapFactory.decodeFile(uri);			
			if(b != null) {
				// scale the art to a 64x64 thumbnail
				float scaleWidth = 64 / (float)b.getWidth();
				// Each axis is scaled on its own, so the aspect ratio is not kept. For example, a
				// 300 by 200 image gets scales 0.213 and 0.32 and becomes 64 by 64.
				float scaleHeight = 64 / (float)b.getHeight();
				Matrix matrix = new Matrix();
				if(matrix != null) {
					matrix.postScale(scaleWidth, scaleHeight);
					c = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
				}
			}
		}
		parent.exit("AlbumListAdapter.getAlbumArt");
		return(c);
	}
	private long getTime() {
		return(System.currentTimeMillis());
	}
	private void startTimer() {
		timer = getTime();
	}
	private void stopTimer() {
		// Elapsed milliseconds since startTimer. The first sample seeds the total, min and max,
		// and every 20th sample shows the running average, hit count and miss count.
		long time = getTime() - timer;
		if(count == 0) {
			total_time = time;
			min_time = time;
			max_time = time;
		}
		else {
			total_time += time;
			if(time < min_time) min_time = time;
			if(time > max_time) max_time = time;
		}
		count++;
		if(count % 20 == 0) parent.toast("Album Art\nCount: " + count + "\nLast: " + time + "ms\n\nAvg: " + (total_time/count) + "ms\nMin: " + min_time + "ms\nMax: " + max_time + "ms\n\nHits: " + hits + "\nMisses: " + misses);
		
	}
	public static void storeHash(MyMusic parent, HashMap<String, Bitmap> hash) {
		try {
			// The old file is deleted first, so the new file holds only the current map.
			parent.deleteFile(ALBUM_ART_CACHE);
	        ObjectOutputStream out = new ObjectOutputStream(parent.openFileOutput(ALBUM_ART_CACHE, Context.MODE_PRIVATE));
	        Iterator<String> keys = hash.keySet().iterator();
	        // The version string is written first, and loadHash refuses any file whose first
	        // object differs.
	        out.writeObject(CACHE_V_1);
	        while(keys.hasNext()) {
	        	String key = keys.next();
	        	Bitmap bit = hash.get(key);
	        	// Pixels are copied row-major as packed ints, so a 64 by 64 bitmap gives 4096
	        	// ints.
	        	int[] pix = new int[bit.getWidth() * bit.getHeight()];
	        	bit.getPixels(pix, 0, bit.getWidth(), 0, 0, bit.getWidth(), bit.getHeight());
	        	CacheEntry ent = new CacheEntry();
	        	ent.key = key;
	        	ent.width = bit.getWidth();
	        	ent.height = bit.getHeight();
	        	ent.config = bit.getConfig();
	        	ent.pix = pix;
	        	out.writeObject(ent);
	        }
	        out.close();
		}
		catch(IOException e) {
			parent.toast("File Write Exception " + e);
		}
	}
	public static HashMap<String, Bitmap> loadHash(MyMusic parent) {
		// Returns null if the file is missing, unreadable or has another version. An IO or class
		// error after the map is created returns the entries read so far.
		HashMap<String, Bitmap> hash = null;
		CacheEntry ent = new CacheEntry();
		try {
			ObjectInputStream in = new ObjectInputStream(parent.openFileInput(ALBUM_ART_CACHE));
			String ver = (String)in.readObject();
			parent.toast("version: " + ver);
			if(ver.equals(CACHE_V_1)) {				
				hash = new HashMap<String, Bitmap>();
				if(in != null) {
					// read entries until the end of the file
					while(true) {
						try {
							ent = (CacheEntry)in.readObject();
							if(ent == null) break;
						}
						catch(EOFException e) {
							// Reaching the end of the file is the normal way the entry list ends.
							break;
						}
						Bitmap bit = Bitmap.createBitmap(ent.pix, ent.width, ent.height, ent.config);
						hash.put(ent.key, bit);
					}
					in.close();				
				}
			}
		}
		catch(IOException e) {
			parent.toast("File Read Exception " + e);
		}
		catch(ClassNotFoundException e) {
			parent.toast("Class not found Exception " + e);
		}
		return(hash);
	}

}
