package com.nordatra.mymusic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.io.IOException;

public class MusicService extends Service implements	MediaPlayer.OnCompletionListener, 
														MediaPlayer.OnErrorListener{

	
	public static final String BROADCAST_PLAY = "com.nordatra.mymusic.BroadcastPlay";
	/**
	 * BROADCAST_CHANGED_TITLE is a compile-time constant, so this initializer sees its value even
	 * though it is declared on the next line.
	 */
	private Intent broadcastChangedTitle = new Intent(BROADCAST_CHANGED_TITLE);
	public static final String BROADCAST_CHANGED_TITLE = "com.nordatra.mymusic.BroadcastChangedTitle";
	private Intent broadcastChangedAlbum = new Intent(BROADCAST_CHANGED_ALBUM);
	public static final String BROADCAST_CHANGED_ALBUM = "com.nordatra.mymusic.BroadcastChangedAlbum";
	private Intent broadcastPause	 = new Intent(BROADCAST_PAUSE);
	public static final String BROADCAST_PAUSE = "com.nordatra.mymusic.BroadcastPaused";
	private Intent broadcastPlay	 = new Intent(BROADCAST_PLAY);
	public static final String BROADCAST_FULL_REFRESH = "com.nordatra.mymusic.BroadcastFullRefresh";
	private Intent broadcastFullRefresh	 = new Intent(BROADCAST_FULL_REFRESH);
	
	private MusicService service;
	
	private PhoneStateListener psl;
	private boolean inCall = false; 
	private boolean pausedForCall = false;
	
	private boolean useMediaButton = false;
	
	private long timer;
	private long lastMediaButtonClick = 0;
	private long lastProcessingTime = 0;
	
	/** The maximum progress that will ever be returned */
	public static final int MAX_PROGRESS = Integer.MAX_VALUE;
	
	/** Represents whether the service is currently playing or not */
	private boolean isPlaying = false;
	
	/** If we are paused, this is the number that represents the position we should return
	 *  (from a range of 0 -> MAX_PROGRESS) */
	private int pausedProgress = 0;
	/** Set at differing times in application logic, particuarly at startMusic and pauseMusic
	 *  See usage in both functions to understand.
	 *  NOTE: This could be false when we have actually played a track, if a titleChange event
	 *  occurs immediately after play is pressed. So it is required that this variable is true
	 *  in startMusic, even if the music is already playing, unless a gotoAlbumTrack() has
	 *  occurred sincec the last changedTitle() event. */
	private boolean changedTrackSinceLastPause = true;
	/** Need to track when a seek operation occurs, particularly because it may need to be
	 *  restored in the event of a changedTitle occuring. */
	private boolean seekSinceLastChangedTrack = false;

	
	private Uri lastPlayedUri = null;

	private AlbumCursor albums;
	private AlbumList albumList;
	private TitleCursor titles;
	
	private MediaPlayer mp;

	/** Takes a fake in the range 0 -> MAX_PROGRESS and returns the number of
	 *  milliseconds into the current track that corresponds to that point in the
	 *  progress bar */
	private int fakeToReal(int f){
		// Works in doubles because f times the duration would overflow an int. Example: with a
		// 200000 ms track, f = MAX_PROGRESS / 2 maps to 100000 ms.
		return toInt( toDouble(f) * (toDouble(mp.getDuration()) / toDouble(MAX_PROGRESS)));
	}
	
	/** Takes a real time in milliseconds from the start of the track and converts
	 *  it to the range 0 -> MAX_PROGRESS */
	private int realToFake(int r){
		int duration = mp.getDuration();
		// A zero duration would make the double division infinite, so the result would clamp to
		// MAX_PROGRESS instead of 0.
		if (duration == 0)
			return 0;
		else
			return toInt( toDouble(r) * (toDouble(MAX_PROGRESS) / toDouble(mp.getDuration())));
	}
	
	/** Converts an int to a double */
	private double toDouble(int i){
		return i;
	}
	/** Converts a double to an int, dropping the fraction */
	private int toInt(double d){
		return (int) d;
	}
	
	private void notifyChangedTitle(){
		// When paused, rewind here so the new title starts at 0; when playing, the caller's
		// startMusic(0, ...) does the seek.
		if (!isPlaying)
			mp.seekTo(0);
		sendBroadcast(broadcastChangedTitle);
		// Makes the next play() start the new title from the beginning rather than from the old
		// pausedProgress.
		changedTrackSinceLastPause = true;
		seekSinceLastChangedTrack = false;
	}
	
	public void changedAlbumCursor(boolean selfChange){
		toast("changedAlbumCursor, now have " + albums.cur.getCount() + " entries");
	}
	
	public void changedTitleCursor(boolean selfChange){
		toast("changedTitleCursor, now have " + titles.cur.getCount() + " entries");
	}
	
	private NotificationManager mNM;
	private Notification notification;
	private PendingIntent notificationIntent;
	
	public void onCreate(){
		super.onCreate();
		service = this;
		setForeground(true);

		mounted();
	
		startCallStateListener();
		
		// For media button catching
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
		registerReceiver(mediaButtonBroadcastReceiver, iFilter);
		
		// For unmounting SD card
		IntentFilter iFilterUnmount = new IntentFilter();
		iFilterUnmount.addAction(Intent.ACTION_MEDIA_EJECT);
		iFilterUnmount.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Mount and eject intents carry a file: data URI, so the filter only matches them if it
		// declares that scheme.
		iFilterUnmount.addDataScheme("file");
		registerReceiver(unmountBroadcastReceiver, iFilterUnmount);
		
		// For content changed (song added to sd card)
		IntentFilter iFilterScanner = new IntentFilter();
		iFilterScanner.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		iFilterScanner.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		iFilterScanner.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		iFilterScanner.addDataScheme("file");
		registerReceiver(scannerBroadcastReceiver, iFilterScanner);

		
		toast("Service Created");
	}
	/** This should be called when the SD card is mounted (either the service was just started
	 *  and it is ready, or it has been plugged back in after USB mode */
	private void mounted(){
		if (albums != null) {
			if (albums.cur != null){
				albums.cur.close();
			}
		}
		albums	= new AlbumCursor(this);
		albumList = new AlbumList(albums.cur);
		boolean correctTitleFound = false;
		SharedPreferences prefs = getPrefs();
		if (!isEmpty()){
			// Falls back to the album the cursor starts on when no key was saved or the key is no
			// longer present.
			boolean correctAlbumFound = albums.gotoAlbum(prefs.getString("albumKey", ""));
			recreateTitles();
			if (correctAlbumFound){
				int gotoTitle = prefs.getInt("titleIndex", 0);
				// A saved index beyond the album's track count is ignored, leaving the first track
				// selected.
				if (titles.cur.getCount() > gotoTitle){
					titles.moveTo(gotoTitle); 
					correctTitleFound = true;
				}
			}
		}
		
		// Prepare media
		isPlaying = false;
		// Clearing lastPlayedUri forces startMusic to load the data source again from the new
		// cursors.
		pausedProgress = 0;
		changedTrackSinceLastPause = true;
		seekSinceLastChangedTrack = false;
		lastPlayedUri = null;
		if (correctTitleFound){
			// The progress is in 0 -> MAX_PROGRESS units. It falls back to the "title progress"
			// key, then to 0.
			startMusic(prefs.getInt("titleProgress", prefs.getInt("title progress", 0)), true);
		} else {
			startMusic(0, true);
		}
		// This leaves changedTrackSinceLastPause false, so the first play() resumes at the
		// restored pausedProgress. Any playback in progress is stopped.
		pauseMusic();
	}

	private void saveProgress(String albumKey, int title, int pos){
		toast("Saving progress.\nAlbum: " + albumKey + "\nTitle: " + title + "\nPosition: " + pos);
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor e = prefs.edit();
		e.putString("albumKey", albumKey);
		e.putInt("titleIndex", title);
		// pos is in 0 -> MAX_PROGRESS units, not milliseconds.
		e.putInt("titleProgress", pos);
		e.commit();
	}
	
	private SharedPreferences getPrefs(){
		// Positions are saved under this file name; renaming it loses them.
		return getSharedPreferences("MyMysicService", MODE_PRIVATE);
	}
	
	/** Returns true if there are no tracks to play */
	private boolean isEmpty(){
		// A null album cursor (set on eject) also counts as empty, which turns every binder call
		// into a no-op.
		boolean empty = true;
		if (albums != null && albums.cur != null){
			if (albums.cur.getCount() > 0)
				empty = false;
		} 
		return empty;

		
	}
	
	private void recreateTitles(){
		// Don't create titles if there's nothing there
		if (!isEmpty()){
			if (titles != null){
				if (titles.cur != null){
					titles.cur.close();
				}
			}
			titles = new TitleCursor(this, albums.getCurrentAlbumKey(), 0);
		}
	}
	
	/** Loads the current title and starts it at the given progress position
	 *  (a negative position resumes from the paused progress); pauses it again if paused is set */
	private void startMusic(int position, boolean paused){
		if (!isEmpty()){
			
			if (!paused){
				// The notification is only shown for real playback, not for the paused preload.
				showNotification("Album", titles.getCurrentTrackIndex()+1 + " - " +
									titles.getCurrentTrackName(),
									titles.getCurrentArtist());
			}

			Uri uri = titles.getCurrentTrackUri();
	
			if (mp == null) {
				mp = new MediaPlayer();
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setOnCompletionListener(service);
				mp.setOnErrorListener(service);
			}
			
			try {
				// The source is reloaded only when the track changes, so resuming the same track
				// keeps the player's position.
				if (lastPlayedUri == null || !lastPlayedUri.equals(uri)){
					mp.reset();
					mp.setDataSource(service, uri);
					mp.prepare();
				}
				
				if (position >= 0)
					mp.seekTo(fakeToReal(position));
				else{
					// Resume at pausedProgress only if paused without a title change since, or if
					// the user seeked while paused on the new title.
					if (!changedTrackSinceLastPause || seekSinceLastChangedTrack)
						mp.seekTo(fakeToReal(pausedProgress));
				}
				// Start before any pause: pauseMusic only records and saves the position while
				// isPlaying is true.
				mp.start();
				isPlaying = true;
				
				lastPlayedUri = uri;
				changedTrackSinceLastPause = true;
				if (paused){
					pauseMusic();
				} else{
					sendBroadcast(broadcastPlay);
				}
				
			} catch (IOException e) {
				// lastPlayedUri is left unchanged, so the next call tries to load this uri again.
				changedTrackSinceLastPause = true;
				mp.reset();
				isPlaying = false;
				hideNotification();
				sendBroadcast(broadcastPause);
			}
		}
	}
	
	public void pauseMusic(){
		if (!isEmpty()){
			if (mp != null) {
				if (isPlaying){
					mp.pause();
					pausedProgress = realToFake(mp.getCurrentPosition());
					
					saveProgress(albums.getCurrentAlbumKey(), titles.getCurrentTrackIndex(), pausedProgress);
				}
			}
			hideNotification();
			isPlaying = false;
			sendBroadcast(broadcastPause);
			// Marks a plain pause, so the next play() seeks back to pausedProgress.
			changedTrackSinceLastPause = false;
		}
	}
	
	/** Overrides the MediaPlayer.OnCompletionListener function onCompletion so that
	 * when the track is finished, we move onto the next one. */
	public void onCompletion(MediaPlayer mp){
		try {
			// isPlaying is still true here, so nextTitle starts the following track. It wraps to
			// the first at the album's end.
			binder.nextTitle();
		} catch (RemoteException e){
			
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		clearUp();
	}
	
	private void clearUp(){
		unregisterReceiver(mediaButtonBroadcastReceiver);
		unregisterReceiver(unmountBroadcastReceiver);
		unregisterReceiver(scannerBroadcastReceiver);
		stopCallStateListener();
		hideNotification();

		if (mp != null) {
			// The player is only released in onDestroy; every other path reuses it after reset().
			mp.reset();
			mp.release();
		}

		if (titles != null){
			if (titles.cur != null)
				titles.cur.close();
		}
		if (albums != null){
			if (albums.cur != null)
				albums.cur.close();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent){
		return binder;
	}
	
	private final MusicServiceIF.Stub binder = new MusicServiceIF.Stub(){
		public synchronized void play(){
			if (!isEmpty()){
				startMusic(-1, false);
			}
		}
		public synchronized void pause(){
			pauseMusic();
		}
		public synchronized void nextTitle(){
			if (!isEmpty()){
				titles.next();
				notifyChangedTitle();
				if (isPlaying){
					// When paused, notifyChangedTitle has already rewound the player and no
					// playback starts.
					service.startMusic(0, false);
				}
			}
		}
		public synchronized void prevTitle(){
			if (!isEmpty()){
				titles.prev();
				notifyChangedTitle();
				if (isPlaying){
					service.startMusic(0, false);
				}
			}
		}
		public synchronized void seekTo(int pos){
			if (!isEmpty() && mp != null){
				// pos is in 0 -> MAX_PROGRESS units.
				mp.seekTo(fakeToReal(pos));
				
				if (!isPlaying){
					pausedProgress = pos;
					saveProgress(albums.getCurrentAlbumKey(), titles.getCurrentTrackIndex(), pausedProgress);
					// Lets startMusic honour this seek even if a title change happens before play.
					seekSinceLastChangedTrack = true;
				}
			}
		}
		
		/* Moves to the album at index album, and points the playlist at track index title. */
		public synchronized void gotoAlbumTrack(int album, int title){
			if (!isEmpty()){

				albums.gotoAlbum(album);
				recreateTitles();
				// An out-of-range title index is ignored, leaving the album's first track.
				titles.moveTo(title);

				notifyChangedTitle();
				if (isPlaying)
					service.startMusic(0, false);
				sendBroadcast(broadcastChangedAlbum);
			}
		}
		public synchronized void setUseMediaButton(boolean on){
			useMediaButton = on;
		}
		public synchronized int getAlbumIndex(){
			if (!isEmpty()){
				return albums.cur.getPosition();
			} else {
				return 0;
			}
		}
		public synchronized int getTrackIndex(){
			if (!isEmpty()){
				return titles.getCurrentTrackIndex();
			} else {
				return 0;
			}
		}
		public synchronized String getTrackName(){
			if (!isEmpty()){
				return titles.getCurrentTrackName();
			} else {
				return "";
			}
		}
		public synchronized String getTrackArtist(){
			if (!isEmpty()){
				return titles.getCurrentTrackArtist();
			} else {
				return "";
			}
		}
		public synchronized int getProgress(){
			int ret = 0;
			if (!isEmpty()){
				try{
					if (mp != null)
						ret = realToFake(mp.getCurrentPosition());
				} catch (Throwable t) { }
			}
			return ret;
		}
		public synchronized boolean isPlaying(){
			return isPlaying;
		}
		
		public synchronized String[] getAlbumNames(){
			if (!isEmpty()){
				return albumList.albumNames;
			}else {
				// The placeholder gives a single entry; the other album arrays return one matching
				// empty entry.
				return new String[]{"No music found"}; 
			}
		}
		public synchronized String[] getAlbumArtists(){
			if (!isEmpty()){
				return albumList.albumArtists;
			}else {
				return new String[]{""};
			}
		}		
		public synchronized String[] getAlbumArt(){
			if (!isEmpty()){
				return albumList.albumArt;
			}else {
				return new String[]{""};
			}
		}		
		public synchronized String[] getAlbumKeys(){
			if (!isEmpty()){
				return albumList.albumKeys;
			}else {
				return new String[]{""};
			}
		}

	};
	
	private BroadcastReceiver mediaButtonBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ensure there is no abortBroadcast() within this method other than in the first if() block
			if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)){
				if (useMediaButton) {
					KeyEvent key;
					try{
						key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
						if (key != null){
							// Acts only on the first key-down, ignoring repeats and key-up.
							if (key.getAction() == KeyEvent.ACTION_DOWN && key.getRepeatCount() == 0){
								// A second press within 500ms skips to the next title
								long timeDiff = ( (System.currentTimeMillis() - lastMediaButtonClick ) - lastProcessingTime);
								boolean wasPlaying = isPlaying;
								lastMediaButtonClick = System.currentTimeMillis();
								// This order makes a single press toggle play and pause, while a
								// quick second press undoes that toggle and also moves to the next
								// title.
								if (wasPlaying) {
									binder.pause();
								}
								if (timeDiff < 500){
									try {
										binder.nextTitle();
									} catch (RemoteException e) {}
								}
								if (!wasPlaying) {
									binder.play();
								}
								lastProcessingTime = (System.currentTimeMillis() - lastMediaButtonClick);
							}
							// Keeps lower-priority receivers from also handling this key. This is
							// reached only when useMediaButton is set.
							abortBroadcast();
						}
					} catch (RemoteException e) {}
				}
			}
		}
	};
	
	private BroadcastReceiver unmountBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)){
				if (mp != null)
					mp.reset();
				hideNotification();
				isPlaying = false;
				changedTrackSinceLastPause = false;
				// Closing and nulling the cursors makes isEmpty() true until the card is mounted again.
				// titles is null if the card held no music.
				if (albums.cur != null)
					albums.cur.close();
				albums.cur = null;
				if (titles != null){
					if (titles.cur != null)
						titles.cur.close();
					titles.cur = null;
				}
				
				sendBroadcast(broadcastFullRefresh);
			} else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)){
				mounted();
				
				sendBroadcast(broadcastFullRefresh);
			}
		}
	};
	
	private BroadcastReceiver scannerBroadcastReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED)){
			} else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)){
				// Reloads the lists so newly scanned songs appear. As in mounted(), playback is
				// left paused at the saved position.
				mounted();
				
				sendBroadcast(broadcastFullRefresh);
			} else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)){
			}
		}
	};
	
	/** Swallows all media player errors */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return true;
	}
	
	/** Debug output hook; currently does nothing */
	public void toast(String str){
	}
	
	private void showNotification(String album, String title, String artist){
		if (mNM == null) mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		if (notification != null){
			hideNotification();
		}

        notification = new Notification(R.drawable.icon21paddedto25, title, System.currentTimeMillis());
        notification.ledARGB = Color.TRANSPARENT;  
        notification.ledOffMS = 0;
        notification.ledOnMS = 0;
        
        Intent intent = new Intent(this, MyMusic.class);
        notificationIntent = PendingIntent.getActivity(this, 0, intent, 0);
        
        notification.setLatestEventInfo(this, title, artist, notificationIntent);

        // Ongoing and no-clear, so the user cannot dismiss it while music plays.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        // Pass the Notification to the NotificationManager:
        mNM.notify(R.string.music_service_started, notification);
	}
	
	private void hideNotification(){
		// Must use the same id as the notify() call in showNotification.
		if (mNM != null) mNM.cancel(R.string.music_service_started);
		notification = null;
	}
	
	private long getTime(){ return System.currentTimeMillis(); }
	private void startTimer(){ timer = getTime(); }
	private long stopTimer(){ return (getTime()-timer); }

	private void startCallStateListener(){
		if (psl == null){
			psl = new PhoneStateListener(){
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					switch(state){
					case TelephonyManager.CALL_STATE_IDLE:
						// Resumes only if this listener paused the track, so a track the user
						// paused stays paused. isPlaying is never changed by the call pause.
						if ((inCall) && (pausedForCall)){
							if (mp != null){
								if (isPlaying && !mp.isPlaying()){
									pausedForCall = false;
									mp.start();
									sendBroadcast(broadcastPlay);
								}
							}
						}
						inCall = false;
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
					case TelephonyManager.CALL_STATE_RINGING:
						// Only the first ringing or off-hook state pauses; ringing followed by
						// off-hook does not pause again.
						if (!inCall){
							if (mp != null){
								if (mp.isPlaying()){
									pausedForCall = true;
									mp.pause();
									sendBroadcast(broadcastPause);
								}
							}
						}
						inCall = true;
						break;
					}
				}
			};
		}
		((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE))
			.listen(psl, PhoneStateListener.LISTEN_CALL_STATE);
	}
		
	private void stopCallStateListener(){
		if (psl != null){
			((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE))
				.listen(psl, PhoneStateListener.LISTEN_NONE);
		}
	}

}
