/*
 * A single-screen audio player that plays one picked track between adjustable start and end marks,
 * can loop between them, and can delay the start with a countdown. The MediaPlayer in mp is built
 * by prepareTrack, started by playTrack (at once or after the countdown in delayPlayTrack), and
 * released by stopTrack. A java.util.Timer polls the position every 500 ms and, on the UI thread,
 * moves the seek bar and loops or rewinds once the end mark is passed. updateGUI redraws the
 * screen from the shared fields; preferences hold settings across launches, and the instance-state
 * bundle holds playback state across recreation.
 */
package org.welmetro.sportyplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity { 

  public final String TAG = "SportyPlayer";
  
  /**
   * Request codes that let onActivityResult tell the track picker's result from the settings
   * screen's result.
   */
  private static final int SELECT_TRACK_ACTIVITY_CODE = 39312;
  private static final int SETTINGS_ACTIVITY_CODE = 39313;

  /**
   * Content Uri of the chosen track; null until one is picked or restored, and then prepareTrack
   * does nothing.
   */
  private Uri selectedTrack;
  private boolean loop = true;
  private boolean wakeLock = true;
  /**
   * Per-player volume in the range 0 to 1, kept there by setVolumeLevel.
   */
  private float volume = 1;
  private AudioManager audioManager;
  /**
   * Music stream volume captured in onCreate and put back in onStop.
   */
  private int initVolume;

  // runtime
  private boolean needsResume = false;
  /**
   * Null whenever no track is prepared, because stopTrack releases and clears it, so every use
   * checks for null first.
   */
  private MediaPlayer mp;
  /**
   * Marks and positions are in milliseconds; endPosition of Integer.MAX_VALUE means the track
   * plays to its natural end.
   */
  private int startPosition = 0;
  private int endPosition = Integer.MAX_VALUE;
  /**
   * Last position read by the polling timer on its background thread, then read on the UI thread.
   */
  private int progressPosition = 0;
  
  /**
   * Countdown length in seconds; 0 means play at once, and readSettings forces 0 when the delay
   * option is off.
   */
  private int delayPlay;
  /**
   * Non-null only while a countdown is running, and several checks rely on that to tell whether a
   * start is already pending.
   */
  private CountDownTimer delayPlayTimer;
  
  // for timers
  private final Handler guiHandler = new Handler();
  /**
   * A single instance, so removeCallbacks in delayUpdateGui can cancel an earlier pending refresh.
   */
  private GuiUpdater guiUpdater = new GuiUpdater();
  private Timer mTimer;

  // GUI controls
  private TextView trackInfoCtrl;
  private ImageButton trackPickerCtrl;
  private AudioSeekBar seekBarCtrl;
  private ImageButton playBtnCtrl; // "play/pause" button
  private ImageButton restartBtnCtrl; // "restart" button
  private ImageButton volDownBtnCtrl; // volume down button
  private ImageButton volUpBtnCtrl; // volume up button
  private ImageButton settingsCtrl; // settings button
  
  // utilities
  private void handleException(final Exception ex) {
    // Posts the toast to the UI thread, so this can be called from the timer thread as well.
    Log.e(TAG, ex.getMessage(), ex);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(MainActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
      }
    });
  }  
  
  private void stopSeekBarUpdater() {
    if (mTimer != null) mTimer.cancel();
    mTimer = null;
  }
  
  /**
   * Cancels any earlier timer first, so only one poller runs; ticks run off the UI thread, so all
   * view and player changes are posted back.
   */
  private void startSeekBarUpdater() {
    stopSeekBarUpdater();
    mTimer = new Timer();
    mTimer.scheduleAtFixedRate(new TimerTask() {
      public void run() {
        try {
          // Without a player, or with one released under it, the tick is skipped entirely and
          // nothing is posted to the UI thread.
          if (mp == null) return;
          // The surrounding catch drops a tick if the player is in a state where the call throws.
          progressPosition = mp.getCurrentPosition();
        } catch (Exception e) { return; }
        runOnUiThread(new Runnable() {
          public void run() {
            if (mp == null) return; // stopped since this tick was posted
            seekBarCtrl.setProgress(progressPosition);
            // With endPosition 30000 and a tick reading 30200, looping restarts from the start
            // mark (with the countdown if set); otherwise the player is rebuilt paused at the
            // start mark.
            if (progressPosition >= endPosition) {
              if (loop) restartTrack(); else {
               stopTrack();
               // Zeroing the progress makes prepareTrack seek to the start mark, since it takes
               // the larger of the two.
               progressPosition = 0;
               prepareTrack();
              }
              updateGUI();
            }
          }
        });
      }
    }, 500, 500);
  }
  
  /**
   * Builds a fresh player for selectedTrack and positions it without starting it; stopTrack runs
   * first, so the old player and its timers are released.
   */
  protected void prepareTrack() { 
    
    if (selectedTrack != null) {
      
    try { 
    
    stopTrack();

    mp = MediaPlayer.create(MainActivity.this, selectedTrack);
    
    // Resumes from the saved progress unless it lies before the start mark: progress 12000 and
    // start 5000 seek to 12000, progress 0 and start 5000 seek to 5000.
    int seekPosition = Math.max(progressPosition, startPosition);
    mp.seekTo(seekPosition);
    
    mp.setVolume(volume, volume);
    // This loops the whole file on natural completion; looping between the marks is done by the
    // polling tick.
    mp.setLooping(loop);
    if (wakeLock) {
      mp.setScreenOnWhilePlaying(true);
      mp.setWakeMode(getApplicationContext(), PowerManager.SCREEN_DIM_WAKE_LOCK);
    }
    
    // Completion only refreshes the screen so that the play button shows the stopped state.
    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        runOnUiThread(new Runnable() {
          public void run() { updateGUI(); }
        });
      }
    });

    Log.d(TAG, "track prepared");

    } catch (Exception ex) { handleException(ex); }
    
    } // selectedTrack != null
    
  }
  
  /**
   * Returns the title column, or the display name if there is none, from the track's content
   * query. It returns null when there is no track, cursor, row or column, or when the query
   * throws.
   */
  private String getMediaInfo() {
    String res = null;
    if (selectedTrack == null) return res;
    try {
      ContentResolver musicResolver = getContentResolver();
      Cursor musicCursor = musicResolver.query(selectedTrack, null, null, null, null);
      if(musicCursor == null) return res;
      try {
        if(!musicCursor.moveToFirst()) return res;
        int titleColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        if (titleColumn < 0) titleColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME); // fall back to the file name
        if (titleColumn < 0) return res;
        // Each row overwrites res, so the last row's value is returned.
        do { res = musicCursor.getString(titleColumn); Log.d(TAG, "track title: " + res); } while(musicCursor.moveToNext());
      } finally {
        // Runs on every exit from the inner block, the early returns included.
        musicCursor.close();
      }
    } catch (Exception ex) { handleException(ex); }
    return res;
  }
  
  /**
   * Plays at once when there is no delay; otherwise it replaces any running countdown, shows the
   * seconds left in the title line, and plays when the countdown ends.
   */
  public void delayPlayTrack() {
    if (delayPlay <= 0) playTrack();
    else {
      if (delayPlayTimer != null) delayPlayTimer.cancel();
      // delayPlay 5 gives a 5000 ms countdown that ticks about once a second.
      delayPlayTimer = new CountDownTimer(delayPlay * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
          trackInfoCtrl.setText("Playback start in " + millisUntilFinished / 1000 + " seconds");
        }
        @Override
        public void onFinish() {
          // Cleared before playTrack, so playTrack does not cancel a finished timer and updateGUI
          // sees no pending start.
          delayPlayTimer = null;
          playTrack();
          updateGUI();
        }
      };
      delayPlayTimer.start();
    }
  }
  
  /**
   * Does nothing without a player or while it plays; it cancels a pending countdown and clamps the
   * start into the marks.
   */
  public void playTrack() {
    
    if (mp != null && !isPlaying()) { 
    	try {
        
        if (delayPlayTimer != null) { delayPlayTimer.cancel(); delayPlayTimer = null; }
      	     
        // Uses the last polled position rather than asking the player: with start 5000 and
        // progress 2000, it seeks to 5000.
        if (progressPosition < startPosition) mp.seekTo(startPosition) ;
        else if (progressPosition > endPosition) mp.seekTo(endPosition);
	    
	    mp.start();
	    
        // Pausing does not stop this timer, so polling continues while paused until stopTrack.
        startSeekBarUpdater();
	    
	    Log.d(TAG, "track started");
	    
  	  } catch (Exception ex) { handleException(ex); }
    }

  }
  
  /**
   * Keeps the player and the poller, so playTrack continues from the same spot.
   */
  public void pauseTrack() { 
    
    if (mp != null) {
	    try { 
	    	  
        mp.pause(); 
        
        Log.d(TAG, "track paused");
        
        } catch (Exception ex) { handleException(ex); }
    }
  
  }
  
  public void resumeTrack() { 
    
    if (mp != null && !isPlaying()) {
      // The countdown applies only to a fresh start that is not already counting down; a paused
      // track, or one with no delay, plays at once.
      if (!isPaused() && delayPlay > 0 && delayPlayTimer == null) delayPlayTrack(); else playTrack();
    }
  
  }

  /**
   * Cancels polling and any countdown, then stops and releases the player. progressPosition is
   * left as it is, so a later prepareTrack can continue from it.
   */
  public void stopTrack() {
  
    try {

    stopSeekBarUpdater();
    if (delayPlayTimer != null) { delayPlayTimer.cancel(); delayPlayTimer = null; }
    	
    if (mp != null) {
	    mp.stop();
	    mp.release();
	    mp = null;
    }    

    Log.d(TAG, "track stopped");

    } catch (Exception ex) { handleException(ex); }
 
  }
  
  /**
   * Zeroing the progress before preparing makes the new player seek to the start mark; playback
   * then goes through the countdown if one is set.
   */
  public void restartTrack() {
    stopTrack();
    progressPosition = 0;
    prepareTrack();
    delayPlayTrack();
  }
  
  public boolean isPlaying() {    
    boolean res = false;
    // Treats a missing player, or one whose call throws, as not playing.
    if (mp != null) try { res = mp.isPlaying(); } catch (Exception e) { }
    return res;
  }
  
  /**
   * Stopped past the start mark counts as paused; a player at or before the start mark counts as a
   * fresh start, which is how resumeTrack and updateGUI decide whether the countdown applies.
   */
  public boolean isPaused() {
    boolean res = false;
    if (mp != null) try { 
      if (!mp.isPlaying())
       if (mp.getCurrentPosition() > startPosition) res = true; 
    } catch (Exception e) { }
    return res;
  }
  
  /**
   * Clamps to the range 0 to 1; without a player, the call is ignored and volume is not stored.
   */
  public void setVolumeLevel(float vol) {
    if (mp != null) {
      if (vol < 0) vol = 0; else if (vol > 1) vol = 1;
      volume = vol;
      mp.setVolume(vol, vol);
    }
  }
  
  public void updateGUI() {
    
    // Shows the media title, a fallback name for an untitled track, or a prompt when no track is
    // chosen.
    if (selectedTrack != null) {
      String fName = getMediaInfo();
      trackInfoCtrl.setText(fName != null ? fName : getString(R.string.unnamed_track));
      
      Log.d(TAG, "* updateGUI; fName=" + fName);
      
    } else trackInfoCtrl.setText(R.string.please_select_track_to_play);

    // The seek bar is shown only with a player, since duration and marks need one.
    if (mp != null) {
      seekBarCtrl.setTotal(mp.getDuration());
      seekBarCtrl.setStart(startPosition);
      seekBarCtrl.setEnd(endPosition);
      seekBarCtrl.setProgress(progressPosition);
      seekBarCtrl.setVisibility(View.VISIBLE);
    } else seekBarCtrl.setVisibility(View.INVISIBLE);

    int ic_media;

    if (isPlaying()) { 
      // Resolves the platform drawable by name at run time.
      ic_media = this.getResources().getIdentifier("@android:drawable/ic_media_pause", null, null);
      playBtnCtrl.setImageResource(ic_media);
    } else if (delayPlay > 0 && !isPaused() && delayPlayTimer == null) {
      ic_media = this.getResources().getIdentifier("@android:drawable/ic_menu_recent_history", null, null);
      playBtnCtrl.setImageResource(ic_media);  
    } else {
      ic_media = this.getResources().getIdentifier("@android:drawable/ic_media_play", null, null);
      playBtnCtrl.setImageResource(ic_media);
    }

  }
  
  // uses global guiHandler, Runnable guiUpdater
  public void delayUpdateGui(int delay) {
    // Removing first means a burst of volume clicks yields one refresh, a second after the last
    // click, which replaces the volume text with the title.
    guiHandler.removeCallbacks(guiUpdater);
    guiHandler.postDelayed(guiUpdater, delay);
  }
  
  // posted to guiHandler to refresh the GUI
  private class GuiUpdater implements Runnable {
    @Override
  	public void run() {
  	  updateGUI();
    }
  }

  /**
   * Each key falls back to the field's current value. loop, wakeLock and the delay are only read
   * here, never written by saveSettings.
   */
  private void readSettings() {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    String selectedTrackStr = sharedPref.getString("selectedTrack", null);
    selectedTrack = (selectedTrackStr != null) ? Uri.parse(selectedTrackStr) : selectedTrack;
    startPosition = sharedPref.getInt("startPosition", startPosition);
    endPosition = sharedPref.getInt("endPosition", endPosition);
    loop = sharedPref.getBoolean("loop", loop);
    volume = sharedPref.getFloat("volume", volume);
    wakeLock = sharedPref.getBoolean("wakeLock", wakeLock);
    
    // The delay is stored as a string and parsed; an empty string keeps the current value.
    String delayPlayStr = sharedPref.getString("delayPlay", Integer.toString(delayPlay));
    delayPlay = !delayPlayStr.isEmpty() ? Integer.parseInt(delayPlayStr) : delayPlay;
    boolean delayPlayOpt = sharedPref.getBoolean("delayPlayOpt", false);
    if (!delayPlayOpt) delayPlay = 0;
    
  }

  private void saveSettings() {
	    // Writes only the track and marks and the volume, and commit writes them synchronously.
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putString("selectedTrack", selectedTrack != null ? selectedTrack.toString() : null);
	    editor.putInt("startPosition", startPosition);
	    editor.putInt("endPosition", endPosition);
	    editor.putFloat("volume", volume);
	    editor.commit();
  }
  
  private void showSettings() {
    Intent settingsIntent = new Intent(this, SettingsActivity.class);
    // Hands this activity to SettingsActivity through its static owner field before launching it.
    SettingsActivity.owner = this;
    startActivityForResult(settingsIntent, SETTINGS_ACTIVITY_CODE);
  }
  
  public void showTrackPicker() {
    
    Intent intent;
    // The document picker allows a persistable grant, which onActivityResult takes; older versions
    // use the content picker with a read grant only.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
      intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }
    else intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.setType("audio/*");
    startActivityForResult(Intent.createChooser(intent,getString(R.string.select_a_track)), SELECT_TRACK_ACTIVITY_CODE);
    
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == SELECT_TRACK_ACTIVITY_CODE && resultCode == RESULT_OK) { 
      
      selectedTrack = data.getData();
      
      // keep read access to the picked document
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // Keeps only the read bit of the flags the picker granted, and that is the permission
        // persisted.
        final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContentResolver().takePersistableUriPermission(selectedTrack, takeFlags);       
      }
      
      // A new track starts with marks covering the whole file and no saved progress.
      progressPosition = 0;
      startPosition = 0;
      endPosition = Integer.MAX_VALUE;
      
      // debug
      Log.d(TAG, "* selectedTrack=" + selectedTrack);
      
      prepareTrack();
      // Starts at once, or through the countdown, via the rule in resumeTrack.
      resumeTrack();
    } else if (requestCode == SETTINGS_ACTIVITY_CODE) {
      // onPause released the player when settings opened, and onResume runs after this callback,
      // so the next prepareTrack builds the player with these values.
      readSettings();
    } else prepareTrack();
    updateGUI();    
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    
    trackInfoCtrl = findViewById(R.id.track_name_txt);
    seekBarCtrl = findViewById(R.id.seek_bar);
    playBtnCtrl = findViewById(R.id.play_btn);
    restartBtnCtrl = findViewById(R.id.replay_btn); 
    trackPickerCtrl = findViewById(R.id.track_picker_btn);
    settingsCtrl = findViewById(R.id.settings_btn);
    volDownBtnCtrl = findViewById(R.id.vol_dec_btn);
    volUpBtnCtrl = findViewById(R.id.vol_inc_btn);
    
    // Moving the start mark seeks at once; the end mark is only recorded and then enforced by the
    // polling tick.
    seekBarCtrl.setMarkerChangeListener(new AudioSeekBar.OnMarkerChangeListener() {
      public void onMarkerChanged(Marker marker, int value) {
        if (marker == Marker.Start) {
          startPosition = value;
          if (mp != null) mp.seekTo(startPosition);
        } else if (marker == Marker.End) endPosition = value;
      }
    });

    playBtnCtrl.setOnClickListener(new View.OnClickListener() { 
      @Override
      public void onClick(View v) {      
        // With no player, the button opens the picker instead.
        if (mp == null) showTrackPicker();
        else if (isPlaying()) pauseTrack(); else resumeTrack();
  	    updateGUI();
      }    
    });
    
    restartBtnCtrl.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (mp == null) showTrackPicker(); else restartTrack();
        updateGUI();
      }
    });
    
    trackPickerCtrl.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showTrackPicker();
        updateGUI();
      }
    });
    
    settingsCtrl.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showSettings();
        updateGUI();
      }
    });
 
    volDownBtnCtrl.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Steps of 0.2; setVolumeLevel clamps a step that goes past 0 or 1.
        if (volume > 0) {
          setVolumeLevel(volume - 0.2f);
          trackInfoCtrl.setText("Volume " + String.format("%.1f", volume));
          delayUpdateGui(1000);
        }
      }
    });
    
    volUpBtnCtrl.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (volume < 1) {
          setVolumeLevel(volume + 0.2f);
          trackInfoCtrl.setText("Volume " + String.format("%.1f", volume));
          delayUpdateGui(1000);
        }
      }
    });
    
    // Writes the defaults from the settings XML only on first run, so readSettings finds every
    // key.
    PreferenceManager.setDefaultValues(this, R.xml.settings, false);
    readSettings();
    
    try {
      
      // The music stream is raised to its maximum on create, and again on each onStart, so the
      // per-player volume sets the level. onStop restores the initial stream volume.
      setVolumeControlStream(AudioManager.STREAM_MUSIC); // show app volume control
      audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      initVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); // save initial volume
      int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0); // set maximum volume
      
    } catch (Exception ex) {
      handleException(ex);
    }
    
    // debug
    Log.d(TAG, "* Activity created"); 
    
  }
  
  @Override
  public void onStart() {
	  super.onStart();
	  if (audioManager != null) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0); // set maximum volume
  }

  @Override
  public void onStop() {
	  super.onStop();
	  // Saves settings each time the activity leaves the screen, before the stream volume is put
	  // back.
	  saveSettings();
	  if (audioManager != null) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initVolume, 0); // restore volume
  }
  
  @Override
  public void onPause() {
    super.onPause();
    Log.d(TAG, "* Activity paused");
    // Read before stopTrack releases the player, since isPlaying is false afterwards.
    needsResume = isPlaying();
    stopTrack();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "* Activity resumed");
    // Prepares a player only where none is left (onActivityResult may have started one), and
    // resumes the playback that onPause stopped.
    if (selectedTrack != null && mp == null) prepareTrack();
    // Applied after prepareTrack because setVolumeLevel ignores calls without a player.
    setVolumeLevel(volume);
    // Skipped while a countdown started by onActivityResult is still running, so it is not cut
    // short.
    if (needsResume && delayPlayTimer == null) resumeTrack();
    updateGUI();
  }
  
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {    
    super.onSaveInstanceState(savedInstanceState);
    // Stores progress and needsResume, which preferences do not hold, along with the settings.
    savedInstanceState.putString("selectedTrack", selectedTrack != null ? selectedTrack.toString() : null);
    savedInstanceState.putInt("progressPosition", progressPosition);
    savedInstanceState.putInt("startPosition", startPosition);
    savedInstanceState.putInt("endPosition", endPosition);
    savedInstanceState.putBoolean("loop", loop);
    savedInstanceState.putBoolean("needsResume", needsResume);
    savedInstanceState.putFloat("volume", volume);
    savedInstanceState.putInt("delayPlay", delayPlay);    
    Log.d(TAG, "* state saved");       
  }
  
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    String selectedTrackStr = null;
	// Missing keys keep the current field values, except needsResume, which defaults to false.
	if (savedInstanceState.containsKey("selectedTrack")) selectedTrackStr = savedInstanceState.getString("selectedTrack");
	selectedTrack = (selectedTrackStr != null) ? Uri.parse(selectedTrackStr) : selectedTrack;
    progressPosition = savedInstanceState.getInt("progressPosition", progressPosition);
    startPosition = savedInstanceState.getInt("startPosition", startPosition);
    endPosition = savedInstanceState.getInt("endPosition", endPosition);
    loop = savedInstanceState.containsKey("loop") ? savedInstanceState.getBoolean("loop") : loop;
    needsResume = savedInstanceState.getBoolean("needsResume");
    volume = savedInstanceState.containsKey("volume") ? savedInstanceState.getFloat("volume") : volume;
    delayPlay = savedInstanceState.containsKey("delayPlay") ? savedInstanceState.getInt("delayPlay") : delayPlay;
    
    // debug
    Log.d(TAG, "* state restored"); 
  }
  
  @Override
  public void onBackPressed() {
    // Back asks for confirmation; only Yes finishes the activity, and No closes the dialog.
    new AlertDialog.Builder(this)
    .setIcon(android.R.drawable.ic_dialog_alert)
    .setTitle("Done with " + getResources().getString(R.string.app_name) + "?")
    .setMessage("Are you sure you want to exit?")
    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // finish activity
    	    finish();
        }
    })
    .setNegativeButton("No", null)
    .show();
  }

}
