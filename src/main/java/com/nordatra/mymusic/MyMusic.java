/*
 * Main player screen: it starts and binds the background music service, then shows the service's
 * state as an album list, the current title's number, name and artist, play/pause buttons and a
 * seek bar. When the connection arrives, enterView applies preferences and fullRefresh rebuilds
 * the list and controls. After that, service broadcasts trigger targeted updates on the UI thread,
 * but only while the activity is resumed. Two worker threads share state with the UI: one polls
 * playback progress while music plays, and one preloads album art into the shared hash map,
 * working outwards from the current album. Remote calls go through synchronized helpers that
 * swallow RemoteException and return defaults.
 */
package com.nordatra.mymusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MyMusic extends Activity {
  

  public static final boolean NORMAL_LOGGING_ENABLED = false;
  /**
   * Both flags are ANDed with false, so they stay false whatever NORMAL_LOGGING_ENABLED is set to.
   */
  public static final boolean LOGGING_ENABLED = false && NORMAL_LOGGING_ENABLED;
  /**
   * Both art flags must be true for startAlbumArtLoadThread to create its preload thread.
   */
  public static final boolean ART_CACHEING_ENABLED = true;
  public static final boolean ART_CACHEING_THREAD_ENABLED = true;
  public static final boolean TOASTING_ENABLED = false && NORMAL_LOGGING_ENABLED;
  
  /**
   * Interval in milliseconds. It is the seek bar refresh period and also the art thread's pause
   * after each batch of loads.
   */
  private static final int UPDATE_PROGRESS_MSECS = 500;

  /**
   * Remote interface obtained from the binder. It is null until onServiceConnected and again after
   * onServiceDisconnected; helpers that test it skip the call while it is null.
   */
  private MusicServiceIF musicService;
  /**
   * Guards bindMusicService and unbindMusicService so that each binds or unbinds at most once per
   * bound period.
   */
  private boolean mIsBound;
  
  private TextView mTxtDivider;
  private SeekBar mSeekBar;
  private TextView mTxtCurrentTitle, mTxtCurrentTitleArtist, mTxtCurrentTitleNumber;
  private Button mPrevTitle, mPause, mPlay, mNextTitle;
  private ListView mAlbumList;
  
  private AlbumListListener mAlbumListListener;
  private AlbumListAdapter mAlbumListAdapter;
  
  /**
   * Start time in milliseconds, recorded by startTimer and read by stopTimer.
   */
  private long timer;
  /**
   * True while the user drags the seek bar, so the seek thread skips its updates rather than
   * moving the thumb under the finger.
   */
  private boolean tracking = false;
  /**
   * Replaced on every updateListView. The art thread reads its albumArt array, and the long-press
   * dialog reads its albumKeys and albumNames.
   */
  public AlbumList albumList;
  /**
   * Album index reported by the service; -1 until the first refresh.
   */
  public int selectedAlbum = -1;
  public boolean smallRows = false;

  /**
   * Set once an exception report has been handed to an email app; onRestart, onStart and onResume
   * then finish the activity instead of continuing.
   */
  private boolean sendingEmail = false;
  
  /**
   * Ensures unregisterReceiver runs only after registration; Android throws
   * IllegalArgumentException when a receiver that isn't registered is unregistered.
   */
  private boolean registeredReceiver = false;
  
  private static final String PACKAGE = "com.nordatra.mymusic";

  private ArrayList<String> log = new ArrayList<String>();
  private int logDepth = 0;
  
  /**
   * The first onResume comes before the asynchronous service connection, whose callback runs
   * enterView itself, so only later resumes refresh from here.
   */
  private boolean hasPreviouslyResumed = false;

  private static final int MENU_CHECK_FOR_UPDATES = Menu.FIRST;
  private static final int MENU_SETTINGS = Menu.FIRST + 1;
  private static final int MENU_SEND_LOG = Menu.FIRST + 2;

  /**
   * Each thread field is null when that thread isn't running; the start methods create a thread
   * only while the field is null.
   */
  private Thread mSeekThread = null, mArtThread;

  /**
   * True between onResume and onPause; broadcasts and fullRefresh do nothing while it is false, so
   * hidden views aren't updated.
   */
  private boolean isResumed = false;
  private static final int DIALOG_LIST = 1;
  /**
   * Position and row view of the album last long-pressed, recorded before showDialog so that
   * onCreateDialog and its click handler can read them.
   */
  private int lastAlbumLongClick;
  private View lastAlbumLongClickView;
  /**
   * Row views currently highlighted for lastSelectedListItemPosition. It is a list because
   * repeated selections of the same position keep adding views without clearing.
   */
  private ArrayList<View> lastSelectedListItem; 
  private int lastSelectedListItemPosition;
  
  private SharedPreferences prefs;
  
  /**
   * Cache from an album art string to its decoded bitmap. The art thread writes under
   * synchronized(hash), and onDestroy clears it under the same lock.
   */
  public HashMap<String, Bitmap> hash;
  
  private ServiceConnection mConnection = new ServiceConnection() {

    // Stores the proxy first, because enterView and the helpers it calls all go through
    // musicService; the receiver is registered only after the screen is filled.
    public void onServiceConnected(ComponentName className, IBinder binder) {
      entry("onServiceConnected");
      musicService = MusicServiceIF.Stub.asInterface(binder);
      enterView();
      musicSetUseMediaButton();
      
      //below code should be in another function
      registerReceiver(broadcastReceiver, new IntentFilter("com.nordatra.mymusic.BroadcastChangedTitle"));
      registerReceiver(broadcastReceiver, new IntentFilter("com.nordatra.mymusic.BroadcastChangedAlbum"));
      registerReceiver(broadcastReceiver, new IntentFilter("com.nordatra.mymusic.BroadcastPlay"));
      registerReceiver(broadcastReceiver, new IntentFilter("com.nordatra.mymusic.BroadcastPaused"));
      registerReceiver(broadcastReceiver, new IntentFilter("com.nordatra.mymusic.BroadcastFullRefresh"));
      // A single unregisterReceiver call removes every filter registered for this receiver, so one
      // flag covers all five registrations.
      registeredReceiver = true;
      exit("onServiceConnected");
    }

    // Clears the proxy so the null-checking helpers stop calling it, stops art preloading, drops
    // the broadcast registration and closes the screen.
    public void onServiceDisconnected(ComponentName className) {
      entry("onServiceDisconnected");
      musicService = null;
      
      stopAlbumArtLoadThread();
      
      if ( registeredReceiver) { unregisterReceiver(broadcastReceiver); }
      registeredReceiver = false;
      
        // This is called when the background service implicitly crashes.
      finish();
      exit("onServiceDisconnected");
    }
  };

  private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Each branch checks isResumed and then posts its view work through runOnUiThread;
      // broadcasts arriving while paused are dropped, and onResume's enterView catches up.
      if (intent.getAction().equals("com.nordatra.mymusic.BroadcastChangedTitle") && isResumed) {
        runOnUiThread(new Runnable() { public void run() {
          logEvent("Broadcast Changed Title");
          // A new title needs both its texts and a seek bar position near its start, so both are
          // refreshed.
          updateTitleView();
          updateSeekBar();  
        } });
      }
      else if (intent.getAction().equals("com.nordatra.mymusic.BroadcastChangedAlbum") && isResumed) {
        runOnUiThread(new Runnable() { public void run() {
          logEvent("Broadcast Changed Album");
          // An album change only records the new index; the list itself isn't rebuilt here.
          selectedAlbum = musicGetAlbumIndex();
        } });
      }
      else if (intent.getAction().equals("com.nordatra.mymusic.BroadcastPlay") && isResumed) {
        runOnUiThread(new Runnable() { public void run() {
          logEvent("Broadcast Play");
          // Playing starts progress polling; the pause branch below stops it, so the thread runs
          // only while music plays.
          updatePlayPause();  
          startSeekThread();  
        } });  
      }
      else if (intent.getAction().equals("com.nordatra.mymusic.BroadcastPaused") && isResumed) {
        runOnUiThread(new Runnable() { public void run() {
          logEvent("Broadcast Pause");
          updatePlayPause();
          stopSeekThread();
        } }); 
      }
      else if (intent.getAction().equals("com.nordatra.mymusic.BroadcastFullRefresh") && isResumed) {
        runOnUiThread(new Runnable() { public void run() {
          logEvent("Broadcast Full Refresh");
          // Rebuilds the whole screen from the service, including the album list and the art
          // preload.
          fullRefresh();
        }});
      }   
    }

  };
  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    entry("onCreate");
    super.onCreate(savedInstanceState);
    
    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Android requires window features to be requested before setContentView, which comes later in
    // this method.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    lastSelectedListItem = new ArrayList<View>();
    
    try {
      
      // Both are created only when absent, so existing instances are kept.
      if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this);
      if (hash == null) hash = new HashMap<String, Bitmap>();
    
      restoreState(savedInstanceState);
      setContentView(R.layout.main);

      mSeekBar = (SeekBar) findViewById(R.id.seekBar);
      // Values from getProgress and to seekTo are used as bar positions unchanged, so they share
      // the range 0 to MusicService.MAX_PROGRESS.
      mSeekBar.setMax(MusicService.MAX_PROGRESS);
      // Only changes made by the user are sent as seeks; the seek thread's setProgress calls
      // report fromUser false and so are not sent back to the service.
      mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser) {
            musicSeekTo(progress);
          }
        }

        // While tracking is true the seek thread leaves the bar alone; each drag step still seeks
        // through onProgressChanged.
        public void onStartTrackingTouch(SeekBar seekBar) {
          tracking = true;
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
          tracking = false;
        }
      });
      

      mTxtDivider = (TextView)findViewById(R.id.txtDivider);
      mTxtDivider.setBackgroundColor(Color.rgb(200, 200, 200));

      mTxtCurrentTitle = (TextView)findViewById(R.id.txtCurrentTitle);
      mTxtCurrentTitleArtist = (TextView)findViewById(R.id.txtCurrentTitleArtist);
      mTxtCurrentTitleNumber = (TextView)findViewById(R.id.txtCurrentTitleNumber);
      
      mPrevTitle = (Button)findViewById(R.id.prevTitle);
      mPrevTitle.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          prevTitle();
        }
      });
      
      mPause = (Button)findViewById(R.id.pause);
      mPause.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          pause();
        }
      });
      // Play is shown and pause hidden at start; updatePlayPause swaps them once the service
      // reports playing.
      mPause.setVisibility(View.GONE);
      
      mPlay = (Button)findViewById(R.id.play);
      mPlay.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          play();
        }
      });
      
      mNextTitle = (Button)findViewById(R.id.nextTitle);
      mNextTitle.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          nextTitle();
        }
      });
  
      mAlbumList = (ListView)findViewById(R.id.albumList);
  
      mAlbumListListener = new AlbumListListener(this, mAlbumList);
      
      // Binding comes after every view exists, since the connection callback fills those views.
      bindMusicService();
    
    }
    catch (Exception e) {
      // Any failure while building the screen becomes an email report, and emailException sets
      // sendingEmail so the following lifecycle calls finish the activity.
      toast("Exception 4 in onCreate: " + e.toString());
      emailException(e, "creating My Music");
    }
    exit("onCreate");
  }

  private void applyPrefs() {
    entry("applyPrefs");
    // Display preferences default to shown, except smallRows, which defaults to false.
    smallRows = prefs.getBoolean("smallRows", false);
    
    musicSetUseMediaButton();
    
    // With the number shown, the title and artist sit right after it with no padding; with the
    // number hidden, they get a 5-pixel left inset instead.
    if (prefs.getBoolean("showTitleIndex", true)) {
      mTxtCurrentTitleNumber.setVisibility(View.VISIBLE);
      mTxtCurrentTitle.setPadding(0, 0, 0, 0);
      mTxtCurrentTitleArtist.setPadding(0, 0, 0, 0);
    }
    else {
      mTxtCurrentTitleNumber.setVisibility(View.GONE);
      mTxtCurrentTitle.setPadding(5, 0, 0, 0);
      mTxtCurrentTitleArtist.setPadding(5, 0, 0, 0);
    }
    
    if (prefs.getBoolean("showTitleArtist", true)) {
      mTxtCurrentTitleArtist.setVisibility(View.VISIBLE);
    }
    else {
      mTxtCurrentTitleArtist.setVisibility(View.GONE);
    }
    
    if (prefs.getBoolean("showSeekBar", true)) {
      mSeekBar.setVisibility(View.VISIBLE);
    }
    else {
      mSeekBar.setVisibility(View.GONE);
    }
    
    exit("applyPrefs");
  } 
  
  @Override
  public void onRestart() {
    entry("onRestart");
    super.onRestart();
    // While an exception report is being sent, each of these callbacks closes the activity instead
    // of running.
    if (sendingEmail) this.finish();
    else exit("onRestart");
  }

  @Override
  public void onStart() {
    entry("onStart");
    super.onStart();
    if (sendingEmail) this.finish();
    else exit("onStart");
  }
  
  @Override
  public void onResume() {
    entry("onResume");
    super.onResume();
    if (sendingEmail) this.finish();
    else {
      isResumed = true;
      
      if (hasPreviouslyResumed) {
        // Re-reads preferences, which may have changed in the settings screen, and the service
        // state, which may have moved on while paused.
        enterView();  
      }
      hasPreviouslyResumed = true;
      exit("onResume"); 
    }

  }

  /**
   * Preferences are applied before the list is rebuilt, so smallRows is already updated when
   * fullRefresh creates the new adapter.
   */
  private void enterView() {
    applyPrefs();
    fullRefresh();
  }
  
  private void fullRefresh() {
    if (this.isResumed) {
      // The art thread reads albumList.albumArt once when it starts, so it is stopped before
      // updateListView replaces the list and restarted afterwards against the new one.
      stopAlbumArtLoadThread();
      updateListView();
      updateLowerIF();
      // startSeekThread does nothing if a seek thread already exists, so repeated refreshes don't
      // stack threads.
      if (musicIsPlaying() && isResumed) startSeekThread();
      else stopSeekThread();  
      
      startAlbumArtLoadThread();
    }
  }
  
  private void updateLowerIF() {
    // Scrolls the list so the service's current album is visible.
    mAlbumList.setSelection(musicGetAlbumIndex());
    updateTitleView();
    updatePlayPause();
    updateSeekBar();
  }
  
  private void updateListView() {
    albumList = musicGetAlbumList();
    selectedAlbum = musicGetAlbumIndex();
    // A fresh adapter is built on every refresh rather than updating the old one.
    mAlbumListAdapter = new AlbumListAdapter(this, albumList);
    mAlbumList.setAdapter(mAlbumListAdapter);
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onPause() {
    entry("onPause");
    super.onPause();
    // Clearing isResumed first makes broadcasts received from now on be ignored; progress polling
    // stops with the screen.
    isResumed = false;
    stopSeekThread();
    exit("onPause");
  }

  @Override
  public void onStop() {
    entry("onStop");
    super.onStop();
    exit("onStop");
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    entry("onSaveInstanceState");
    super.onSaveInstanceState(outState);

    exit("onSaveInstanceState");
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    entry("onRestoreInstanceState");
    super.onRestoreInstanceState(savedInstanceState);
    restoreState(savedInstanceState);
    exit("onRestoreInstanceState");
  }

  private void restoreState(Bundle savedInstanceState) {

  }

  @Override
  public void onDestroy() {
    entry("onDestroy");
    super.onDestroy();
    
    // Unregisters and unbinds, then clears the art cache under the same lock that the art thread
    // uses when writing to it.
    if (registeredReceiver) {
      unregisterReceiver(broadcastReceiver);
    }
    registeredReceiver = false;
    unbindMusicService();
    
    synchronized (hash) { hash.clear(); }
    
    stopAlbumArtLoadThread();
    stopSeekThread();
    
    exit("onDestroy");
  }

  public void updateTitleView() {
    entry("updateTitleView");
    // The service's track index is 0-based; adding 1 turns index 0 into the label "1 - ".
    logEvent("Update Title View: " + (musicGetCurrentTrackIndex() + 1) + 
        " - " + musicGetCurrentTrackName());
    mTxtCurrentTitle.setText(musicGetCurrentTrackName()); 
    mTxtCurrentTitleArtist.setText(musicGetCurrentTrackArtist());
    mTxtCurrentTitleNumber.setText( (musicGetCurrentTrackIndex() + 1) + " - ");
    exit("updateTitleView");
  }
  
  /**
   * Old highlights are cleared only when the position changes. Selecting 3 then 5 resets the rows
   * stored for 3 and highlights 5; selecting 5 again appends the new view and keeps the old one.
   */
  public void setSelectedListItem(final View v, final int position) {
    entry("setSelectedListItem");
    
    if (!lastSelectedListItem.isEmpty() && lastSelectedListItemPosition != position) {
      for (int i = 0; i < lastSelectedListItem.size(); i++) {
        unSelectListItem(lastSelectedListItem.get(i));
      }
      lastSelectedListItem.clear();
    }
    selectListItem(v);
    lastSelectedListItem.add(v);
    lastSelectedListItemPosition = position;
    exit("setSelectedListItem");
  }
  
  public void selectListItem(View v) {
    entry("selectListItem");
    v.setBackgroundResource(R.drawable.row_selected);
    exit("selectListItem");
  }
  
  public void unSelectListItem(View v) {
    entry("unSelectListItem");
    // Resource 0 removes the background, undoing selectListItem.
    v.setBackgroundResource(0);
    exit("unSelectListItem");
  }
  
  public void gotoAlbum(int index) {
    entry("gotoAlbum");
    
    selectedAlbum = index;
    
    // Jumping to an album always starts at its first track, index 0.
    musicGotoAlbumTrack(index, 0);
    
    exit("gotoAlbum");
}
  
  public void prevTitle() {
    entry("prevTitle");

    musicPrevTitle();
    
    exit("prevTitle");

  }

  public void nextTitle() {
    entry("nextTitle");

    musicNextTitle();
    
    exit("nextTitle");
  }

  public void pause() {
    entry("pause");

    musicPause();

    // The buttons are updated at once from the service's isPlaying, without waiting for the play
    // or pause broadcast.
    updatePlayPause();  
    
    exit("pause");
  }

  public void play() {
    entry("play");

    musicPlay();
    
    updatePlayPause();  
    
    exit("play");
  }

  /**
   * Shows a dialog whose single button finishes the activity.
   */
  public void die(String title, String msg, String button) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(title);
    builder.setMessage(msg);
    builder.setNeutralButton(button, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dlg, int i) {
        finish();
      }
    });
    builder.show();
  }

  public void alert(String title, String content) {
    new AlertDialog.Builder(this).setTitle(title).setMessage(content).setNeutralButton("Close",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dlg, int i) { }
        }).show();
  }

  /**
   * The position and view are stored before showDialog because onCreateDialog builds the track
   * list from them.
   */
  public void longClickOnAlbum(int position, View v) { 
    entry("longClickOnAlbum");
    
    lastAlbumLongClick = position;
    lastAlbumLongClickView = v;
    
    showDialog(DIALOG_LIST);
    
    exit("longClickOnAlbum");
  }

  
  @Override
  protected Dialog onCreateDialog(int id) {
    entry("onCreateDialog");
    Dialog dialog = null;
    if (id == DIALOG_LIST) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // The dialog lists the tracks that TitleCursor returns for the long-pressed album's key,
      // with the album's name as its title.
      Cursor cursor = TitleCursor.queryTitles(this, albumList.albumKeys[lastAlbumLongClick]);          
          
      dialog = builder.setTitle( albumList.albumNames[lastAlbumLongClick])
          .setCursor(cursor,
              new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    setSelectedListItem(lastAlbumLongClickView, lastAlbumLongClick);
                    // For cursor-backed dialogs, whichButton is the row tapped, so tapping the
                    // third track plays track index 2 of that album.
                    musicGotoAlbumTrack(lastAlbumLongClick, whichButton);
                    // Activity dialogs are cached per id, so removing it on both click and cancel
                    // forces a rebuild for the next long press, which may be on a different album.
                    removeDialog(DIALOG_LIST);
                  }
              },
              "title")
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                  // Cancelling resets the long-press state so the old row view isn't kept.
                  lastAlbumLongClick = 0;
                  lastAlbumLongClickView = null;
                  removeDialog(DIALOG_LIST);
                }
              })
              .create();
    }
    exit("onCreateDialog");
    return dialog;
  }
  
  /* Creates the menu items */
     public boolean onCreateOptionsMenu(Menu menu) {
         // Adds the update and settings entries; the order values 0 and 2 decide their positions
         // in the menu.
         menu.add(0, MENU_CHECK_FOR_UPDATES, 0, "Check for Updates").setIcon(android.R.drawable.ic_menu_upload);
      menu.add(0, MENU_SETTINGS, 2, "Settings").setIcon(android.R.drawable.ic_menu_preferences);
         return true;
      }

     /* Handles item selections */
     public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
           case MENU_CHECK_FOR_UPDATES:
              try {
                  Intent intent = new Intent(Intent.ACTION_VIEW);
                  // Opens a store search for this package; any failure, such as having no app to
                  // handle the URI, is ignored.
                  intent.setData(Uri.parse("market://search?q=pname:" + PACKAGE)); 
                  startActivity(intent);
              } catch (Exception e) {
              }
              return true;
           case MENU_SETTINGS:
              startActivity(new Intent(this, EditPrefs.class));
              return true;
           case MENU_SEND_LOG:
              sendLog();
              return true;
           default:
          return false;
        }
     }

  /**
   * startService comes before binding, so the service is a started service and keeps running after
   * unbindService until it is stopped.
   */
  public synchronized void bindMusicService() {
    entry("bindMusicService");
    if ( !mIsBound) {
      Intent service = new Intent(this, com.nordatra.mymusic.MusicService.class);
      
      startService(service);
      bindService(service, mConnection, Context.BIND_AUTO_CREATE);
      mIsBound = true;
    }
    exit("bindMusicService");
  }

  public synchronized void unbindMusicService() {
    entry("unbindMusicService");
    if ( mIsBound) {
      unbindService(mConnection);
      mIsBound = false;
    }
    exit("unbindMusicService");
  }
  
  /**
   * Like the other control wrappers, it does nothing when unbound and ignores a RemoteException if
   * the service process has gone.
   */
  public synchronized void musicPlay() {
    entry("musicPlay");
    try {
      if (musicService != null) musicService.play();
    } catch (RemoteException e) {
      // do nothing
    }
    exit("MusicPlay");
  }
  
  public synchronized void musicPause() {
    entry("musicPause");
    try {
      if (musicService != null) musicService.pause();
    } catch (RemoteException e) {
      // do nothing
    }
    exit("musicPause");
  }
  
  public synchronized void musicNextTitle() {
    entry("musicNextTitle");
    try {
      if (musicService != null) musicService.nextTitle();
    } catch (RemoteException e) {
      // do nothing
    }
    exit("musicNextTitle");
  }
  
  public synchronized void musicPrevTitle() {
    entry("musicPrevTitle");
    try {
      if (musicService != null) musicService.prevTitle();
    } catch (RemoteException e) {
      // do nothing
    }
    exit("musicPrevTitle");
  }

  /**
   * progress is a seek bar position in the range 0 to MusicService.MAX_PROGRESS and is passed on
   * unchanged.
   */
  public synchronized void musicSeekTo(final int progress) {
    entry("musicSeekTo");
    try {
      if (musicService != null) musicService.seekTo(progress);
    } catch (RemoteException e) {
      // do nothing
    }
    exit("musicSeekTo");
  }

  public synchronized void musicGotoAlbumTrack(final int album, final int track) {
    entry("musicGotoAlbumTrack");
    try {
      musicService.gotoAlbumTrack(album, track);
    } catch (RemoteException e) {
      // do nothing
    }
    exit("musicGotoAlbumTrack");
  }
  
  /**
   * Returns 0 when the remote call fails, which puts the bar at its start.
   */
  public synchronized int musicGetProgress() {
    entry("musicGetPosition");
    int ret = 0;
    try { ret = musicService.getProgress(); } 
    catch (RemoteException e) { }
    exit("musicGetPosition");
    return ret;
  }
  
  private synchronized int musicGetCurrentTrackIndex() {
    entry("musicGetCurrentTitle");
    // Defaults to 0, which the title view displays as "1 - ".
    int ret = 0;
    try { ret = musicService.getTrackIndex(); } 
    catch (RemoteException e) { }
    exit("musicGetCurrentTitle");
    return ret;
  }
  
  private synchronized String musicGetCurrentTrackName() {
    entry("musicGetCurrentTrackName");
    // Defaults to the empty string if the remote call fails.
    String ret = "";
    try { ret = musicService.getTrackName(); } 
    catch (RemoteException e) { }
    exit("musicGetCurrentTrackName");  
    return ret;
  }

  private synchronized String musicGetCurrentTrackArtist() {
    entry("musicGetCurrentTrackArtist");
    String ret = "";
    try { ret = musicService.getTrackArtist(); } 
    catch (RemoteException e) { }
    exit("musicGetCurrentTrackArtist");  
    return ret;
  }
  
  private synchronized boolean musicIsPlaying() {
    entry("musicIsPlaying");
    boolean ret = false;
    try {
      if (musicService != null) ret = musicService.isPlaying();
      else ret = false; 
      } 
    catch (RemoteException e) { }
    exit("musicIsPlaying");  
    return ret;
  }
  
  /**
   * Builds the album list from four parallel arrays fetched in four separate calls; returns null
   * when no service is bound.
   */
  private synchronized AlbumList musicGetAlbumList() {
    entry("musicGetAlbumList");

    AlbumList albumList = null;
    try {
      if (musicService != null) {
        albumList = new AlbumList(musicService.getAlbumNames(), musicService.getAlbumArtists(), musicService.getAlbumArt(), musicService.getAlbumKeys());
      }
    } 
    catch (RemoteException e) { }
    exit("musicGetAlbumList");
    return albumList;
  }

  /**
   * Defaults to index 0 when unbound or when the call fails.
   */
  private synchronized int musicGetAlbumIndex() {
    entry("musicGetAlbumPosition");
    int index = 0;
    try {
    if (musicService != null) {
        index = musicService.getAlbumIndex();
      }
    } 
    catch (RemoteException e) { }
    exit("musicGetAlbumPosition");
    return index;
  }

  /**
   * Pushes the useMediaButton preference, default true, to the service; it runs both on connection
   * and in applyPrefs, and does nothing before the connection.
   */
  private synchronized void musicSetUseMediaButton() {
    entry("musicSetUseMediaButton");

    boolean use = prefs.getBoolean("useMediaButton", true);
    
    try {
      if (musicService != null) {
        musicService.setUseMediaButton(use);
      }
    }
    catch(RemoteException e) { }
    exit("musicSetUseMediaButton");
  }
  
  /**
   * Starts one preload thread if none exists. It decodes art outwards from the current album,
   * alternating sides: with five albums and current album 2, it loads 2, 3, 1, 4, 0. An entry that
   * is null, empty or already cached undoes the side flip, so the next pick comes from the same
   * side again. After every two decodes it sleeps 500 ms. An interrupt from stopAlbumArtLoadThread
   * ends the thread at its next sleep; otherwise it ends when both sides are exhausted.
   */
  private void startAlbumArtLoadThread() {
    entry("startAlbumArtLoadThread");
    
    if (ART_CACHEING_ENABLED && ART_CACHEING_THREAD_ENABLED) {
      if (mArtThread == null) {
        mArtThread = new Thread(new Runnable() {
          
          public void run() {
              try {
                final int countPerCycle = 2;
                int countThisCycle = 0;
                int l = musicGetAlbumIndex();
                int r = l + 1;
                boolean useLeft = true;
                String[] list = albumList.albumArt;
                int cached = 0;
                
                // An empty album list has nothing to preload.
                if (list.length == 0) return;
                
                long threadRunningSince = System.currentTimeMillis();
                
                // Load outwards from the current album, alternating sides
                while (l >= 0 || r < list.length) {
                  
                  int index;
                  if (useLeft) {
                    if (l >= 0) index = l--;
                    else index = r++;
                    useLeft = !useLeft;
                  }
                  else {
                    if (r < list.length) index = r++;
                    else index = l--;   
                    useLeft = !useLeft;
                  }

                  
                  String art = list[index];
                  
                  if (art != null && art.length() > 0 && ! hash.containsKey(art)) {
                    Bitmap bitmap = AlbumListAdapter.getAlbumArt(MyMusic.this, art);                    
                    if (bitmap != null) {
                      synchronized (hash) { hash.put(art, bitmap); } 
                    }
                    // Counts each attempt, even when decoding returned null, so a failing image
                    // still uses up its share of the batch.
                    cached++;
                    if (++countThisCycle >= countPerCycle) {
                      logEvent("Art thread sleeping after " + (System.currentTimeMillis() - threadRunningSince) + "ms running time");
                      countThisCycle = 0;
                      Thread.sleep(UPDATE_PROGRESS_MSECS);
                      threadRunningSince = System.currentTimeMillis();
                    }
                  }
                  else {
                    // nothing loaded, so stay on the same side
                    useLeft = !useLeft;
                  }
                }
            }
            catch (InterruptedException e) {
              // program finishing
            }
          }
          
        });
        
          // Minimum priority keeps decoding behind UI work.
          mArtThread.setPriority(Thread.MIN_PRIORITY);
          mArtThread.setName("Album Art Preload Thread");
          mArtThread.start();
      }

    }
    
    exit("startAlbumArtLoadThread");
  }
  
  /**
   * join blocks the calling thread until the worker has exited, so afterwards mArtThread can be
   * set to null and safely replaced.
   */
  private void stopAlbumArtLoadThread() {
    entry("stopAlbumArtLoadThread");
    if (mArtThread != null) {
      mArtThread.interrupt();
      try {
        mArtThread.join();
      }
      catch (InterruptedException e)
      {
        //done
      }
      mArtThread = null;
    }
    exit("stopAlbumArtLoadThread");
  }
  
  public void updateSeekBar() {
    // Called both from the UI thread and from the seek thread.
    mSeekBar.setProgress(musicGetProgress());
  }
  
  /**
   * Keeps exactly one of the play and pause buttons visible, based on the service's isPlaying.
   */
  public void updatePlayPause() {
    if (! musicIsPlaying()) {
      mPause.setVisibility(View.GONE);
      mPlay.setVisibility(View.VISIBLE);
    }
    else {
      mPause.setVisibility(View.VISIBLE);
      mPlay.setVisibility(View.GONE);
    }
  }

  /**
   * Starts a thread that refreshes the bar every 500 ms until it is interrupted. An interrupt
   * makes sleep throw, and catching Throwable ends the loop; an interrupt that arrives between
   * sleeps still leaves the flag set, so the next sleep throws.
   */
  private void startSeekThread() {
    entry("startSeekThread");
    if (mSeekBar != null && mSeekThread == null) {
      mSeekThread = new Thread(new Runnable() {
        public void run() {
            try {
              while (true) {
                if (mSeekBar != null) {
                      if ( !tracking) updateSeekBar();
                  }
    
                  Thread.sleep(UPDATE_PROGRESS_MSECS);
              }
            }
            catch (Throwable t) {
            }
        }
      });
      mSeekThread.setName("Seek Bar Update Thread");
      mSeekThread.start();
    }
    exit("startSeekThread");
  }
  
  /**
   * Interrupts the thread and joins it, so no progress update can run after this returns and a
   * later start creates a fresh thread.
   */
  private void stopSeekThread() {
    entry("stopSeekThread");
    if (mSeekThread != null) {
      mSeekThread.interrupt();
      try {
        mSeekThread.join();
      }
      catch (InterruptedException e)
      {
        //done
      }
      mSeekThread = null;
    }
    exit("stopSeekThread");
  }
  
  private long getTime() {
    return System.currentTimeMillis();
  }
  
  /**
   * startTimer and stopTimer form a pair; stopTimer passes the elapsed milliseconds since
   * startTimer to toast.
   */
  private void startTimer() {
    timer = getTime();
  }
  
  private void stopTimer() {
    long time = getTime() - timer;
    toast("took: " + time + "ms");
  }
  
  public void toast(String text) {
  }
  
  /**
   * Builds a plain-text report of the message, the exception and one stack frame per line. action
   * names the action that failed.
   */
  public void emailException(Exception e, String action) {
    entry("emailException");
    String txt = "";
    txt += "Exception while " + action + ".\n";
    txt += "Exception: " + e.toString() + "\n\n";
    txt += "Stack Trace:\n";
    StackTraceElement[] trace = e.getStackTrace();
    for (int i = 0; i < trace.length; i++) {
      txt += trace[i].toString();
      txt += "\n";
    }
    
    // sendingEmail is set after the chooser has been started, so when the user returns, the
    // lifecycle callbacks close the activity.
    sendEmail("MyMusic Exception Report", txt);
    sendingEmail = true;
    exit("emailException");
  }
  
  /**
   * Builds an ACTION_SEND intent with a fixed recipient and the given subject and body, and wraps
   * it in a chooser so the user picks the mail app.
   */
  public void sendEmail(String title, String text) {
    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    emailIntent.setType("plain/text");
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"crash-reports@apps.example"});
    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
    startActivity(Intent.createChooser(emailIntent, "My Music crashed. Attempting to send error report using email."));
  }
  
  public void entry(String function) {
  }
  public void logEvent(String message) {
  }
  public void exit(String function) {
  }
  /**
   * Returns a string of length spaces, for example 3 gives "   "; zero or a negative length gives
   * the empty string.
   */
  private String spaces(int length) {
    String ret = "";
    for (int i = 0; i < length; i++) {
      ret += " ";
    }
    return ret;
  }
  
  public void sendLog() {
  }
}
