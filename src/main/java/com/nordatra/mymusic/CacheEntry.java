/*
 * Serializes one cached bitmap as its key, its size, its pixel config and exactly width times
 * height packed pixels. readObject reads these back in the same order to rebuild the pixel array.
 */
package com.nordatra.mymusic;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CacheEntry implements Serializable {
	public String key;
	public int width, height;
	public Bitmap.Config config;
	public int[] pix;
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(key);
		out.writeInt(width);
		out.writeInt(height);
		out.writeObject(config);
		// Only width*height ints are written, so pix must hold at least that many.
		for(int i = 0; i < (width*height); i++) out.writeInt(pix[i]);
	}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			key = (String)in.readObject();
			width = in.readInt();
			height = in.readInt();
			config = (Bitmap.Config)in.readObject();
			pix = new int[width * height];
			for(int i = 0; i < (width*height); i++) pix[i] = in.readInt();
	}

}
