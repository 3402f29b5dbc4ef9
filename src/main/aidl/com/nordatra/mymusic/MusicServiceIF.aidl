package com.nordatra.mymusic;

interface MusicServiceIF {
	void play();
	void pause();
	void nextTitle();
	void prevTitle();
	void seekTo(int pos);
	void gotoAlbumTrack(int album, int title);
	void setUseMediaButton(boolean on);
	int getAlbumIndex();
	int getTrackIndex();
	String getTrackName();
	String getTrackArtist();
	int getProgress();
	boolean isPlaying();
	String[] getAlbumNames();
	String[] getAlbumArtists();
	String[] getAlbumArt();
	String[] getAlbumKeys();
}
