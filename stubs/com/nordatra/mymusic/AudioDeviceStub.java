/*
 * Stand-in for the audio device. Robolectric's ShadowMediaPlayer does the playing; this gives it,
 * for each track that MediaProviderStub indexes, the play time read from the track's WAV header,
 * or an IOException from setDataSource where that header can't be read. As this shadow of
 * MediaPlayer (named in robolectric.properties), it reports a seek's new position at once, as
 * Android's player does, where ShadowMediaPlayer would report it only once the looper has run.
 */
package com.nordatra.mymusic;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@Implements(MediaPlayer.class)
public class AudioDeviceStub extends ShadowMediaPlayer {
	@Override
	@Implementation
	protected void seekTo(long msec, int mode) {
		setSeekDelay(-1);
		super.seekTo(msec, mode);
		if (getPendingSeek() >= 0) invokeSeekCompleteListener();
	}

	static void add(Context context, Uri uri, File wav) {
		DataSource source = DataSource.toDataSource(context, uri);
		try {
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationOf(wav), 0));
		} catch (IOException e) {
			ShadowMediaPlayer.addException(source, e);
		}
	}

	/** The play time in milliseconds: the data chunk's size over the fmt chunk's byte rate. */
	static int durationOf(File wav) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// Chunk ids read as little-endian ints: "RIFF", "WAVE", "fmt " and "data".
		if (b.limit() < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {
			throw new IOException("Not a WAV file: " + wav);
		}
		long byteRate = 0;
		for (long p = 12; p + 8 <= b.limit(); ) {
			int id = b.getInt((int) p);
			long size = b.getInt((int) p + 4) & 0xffffffffL;
			if (id == 0x20746d66 && p + 20 <= b.limit()) byteRate = b.getInt((int) p + 16) & 0xffffffffL;
			else if (id == 0x61746164 && byteRate > 0) return (int) (size * 1000 / byteRate);
			p += 8 + size + (size & 1);
		}
		throw new IOException("No fmt and data chunks in " + wav);
	}
}
