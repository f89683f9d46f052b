/*
 * Robolectric tests drive MainActivity the way a user would, through clicks, activity results,
 * seek-bar touches, back-key presses and lifecycle moves of one ActivityController. setUp installs
 * the Tracks provider and registers the track "title/run". Each registered track has a 10000 ms
 * duration for ShadowMediaPlayer, and the create listener keeps the field player pointing at the
 * newest MediaPlayer. Time moves only through idle(), which steps the main looper's clock, except
 * tick(), which also sleeps for real so the seek-bar timer thread can fire. start() must come
 * before any helper that touches activity, and answer() expects the controller to have been paused
 * and stopped by open().
 */
package org.welmetro.sportyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What a user does with the player, run through MainActivity as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** The document provider: /title/NAME has a title, /file/NAME only a file name, others neither. */
  public static class Tracks extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      String kind = uri.getPathSegments().get(0);
      // Each cursor has exactly one column, and only the title and file kinds offer a name column,
      // so any other kind gives the app neither a title nor a display name.
      MatrixCursor cursor = new MatrixCursor(new String[] {kind.equals("title") ? MediaStore.Audio.Media.TITLE
          : kind.equals("file") ? MediaStore.Audio.Media.DISPLAY_NAME : MediaStore.Audio.Media._ID});
      // For example, "title/run" gives "Title of run", "file/walk.mp3" gives "walk.mp3", and
      // "other/3" puts "3" in the _ID column.
      cursor.addRow(new Object[] {(kind.equals("title") ? "Title of " : "") + uri.getLastPathSegment()});
      return cursor;
    }
    /**
     * Every URI reports the same audio MIME type, whatever its path.
     */
    @Override public String getType(Uri uri) { return "audio/mpeg"; }
    /**
     * The provider is read-only: inserts return null, and deletes and updates report zero rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  ActivityController<MainActivity> controller;
  /**
   * Must be fetched again after controller.recreate(), which replaces the activity instance.
   */
  MainActivity activity;
  MediaPlayer player; // the player that the app created last
  /**
   * The titled track registered in setUp, shown as "Title of run".
   */
  Uri run;

  static Uri track(String path) {
    Uri uri = Uri.parse("content://org.welmetro.tracks/" + path);
    // MediaInfo(10000, 0) gives a 10000 ms duration and no preparation delay, so the shadow player
    // knows this data source when the app sets it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
        new ShadowMediaPlayer.MediaInfo(10000, 0));
    return uri;
  }

  @Before
  public void setUp() {
    // The authority must match the one built into the URIs by track().
    Robolectric.setupContentProvider(Tracks.class, "org.welmetro.tracks");
    // The listener reassigns player on every creation, so after a restart or recreate the tests
    // check the newest player.
    ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    run = track("title/run");
  }

  SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  void start() {
    // setup() runs create, start, post-create, resume and visible.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  /** Clicks a button that opens another screen; this one is paused and stopped behind it. */
  Intent open(int button) {
    click(button);
    // This entry is consumed. If the click started no activity for result, the lookup returns null
    // and reading .intent throws NullPointerException.
    Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
    controller.pause().stop();
    return started;
  }

  /** The other screen closes with its result, and this one comes back. */
  void answer(Intent started, int resultCode, Intent result) {
    // The result is matched to the started intent's request code and delivered to
    // onActivityResult.
    shadowOf(activity).receiveResult(started, resultCode, result);
    controller.restart().resume();
    // Runs whatever the result or the resume posted to the main looper.
    idle(0);
  }

  void pick(Uri uri) {
    // The read-grant flag mirrors what a document picker returns with a chosen URI.
    answer(open(R.id.track_picker_btn), Activity.RESULT_OK,
        new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
  }

  void closeSettings() {
    answer(open(R.id.settings_btn), Activity.RESULT_CANCELED, null);
  }

  void idle(long ms) {
    // Advances the main looper's clock by ms and runs the tasks due by then; idle(0) runs only
    // what is already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Gives the seek-bar updater, a timer on a real thread, one tick, then runs what it posted. */
  void tick() throws InterruptedException {
    // The timer runs on a real thread, so looper idling alone cannot make it fire; a real second
    // of sleep lets it post its update.
    Thread.sleep(1000);
    idle(0);
  }

  void click(int button) {
    activity.findViewById(button).performClick();
    idle(0);
  }

  /** The player's position, give or take the few milliseconds that the host's clock moves on a click. */
  void assertPosition(int ms) {
    // The 50 ms delta absorbs clock drift between the click and the check.
    assertEquals(ms, player.getCurrentPosition(), 50);
  }

  String info() {
    return ((TextView) activity.findViewById(R.id.track_name_txt)).getText().toString();
  }

  void touchSeekBar(float fraction) {
    AudioSeekBar bar = activity.findViewById(R.id.seek_bar);
    long now = SystemClock.uptimeMillis();
    // Only ACTION_DOWN is sent, at x = width × fraction and y = 5, so a fraction of 0.25 touches a
    // quarter of the way along the bar.
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() * fraction, 5, 0));
    idle(0);
  }

  void pressBack() {
    // A down and an up event together make one full press of the back key.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    idle(0);
  }

  @Test
  public void playWithNoTrackOpensPickerAndPickedTrackPlays() {
    start();
    // The play button opens a chooser, and the actual document picker is wrapped in the chooser's
    // EXTRA_INTENT.
    Intent chooser = open(R.id.play_btn);
    answer(chooser, Activity.RESULT_OK, new Intent().setData(run).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertEquals("audio/*", picker.getType());
    assertEquals("Title of run", info());
    assertTrue(activity.isPlaying());
  }

  @Test
  public void titleFallsBackToFileNameThenUnnamed() {
    start();
    pick(track("file/walk.mp3"));
    assertEquals("walk.mp3", info());
    pick(track("other/3"));
    assertEquals("unnamed track", info());
  }

  @Test
  public void playButtonPausesAndResumesWhereItPaused() {
    start();
    pick(run);
    // Plays 2000 ms, pauses for 1000 ms, then resumes; the test expects the paused second not to
    // advance the position, so playback resumes at 2000.
    idle(2000);
    click(R.id.play_btn);
    assertFalse(activity.isPlaying());
    idle(1000);
    click(R.id.play_btn);
    assertTrue(activity.isPlaying());
    assertPosition(2000);
  }

  @Test
  public void countdownPrecedesAFreshStartOnly() {
    // Delay preferences are stored as a boolean switch plus a string number of seconds.
    prefs().edit().putBoolean("delayPlayOpt", true).putString("delayPlay", "3").commit();
    start();
    pick(run);
    // The regex accepts 3 or 2 because the remaining time may already have dropped below 3 seconds
    // when the text is read.
    assertTrue(info().matches("Playback start in [23] seconds"));
    assertFalse(activity.isPlaying());
    idle(3000);
    assertTrue(activity.isPlaying());
    idle(500);
    // paused mid-track, play resumes at once
    click(R.id.play_btn);
    click(R.id.play_btn);
    assertTrue(activity.isPlaying());
    // a track picked while playing counts down again
    pick(run);
    assertTrue(info().matches("Playback start in [23] seconds"));
    assertFalse(activity.isPlaying());
  }

  @Test
  public void restartPlaysAgainFromStartMarker() {
    start();
    pick(run);
    // A touch at 0.3 of the width sets the start marker, and the test then reads back the marker's
    // exact value.
    touchSeekBar(0.3f);
    int startMarker = ((AudioSeekBar) activity.findViewById(R.id.seek_bar)).getStartPos();
    idle(3000);
    click(R.id.replay_btn);
    assertTrue(activity.isPlaying());
    assertPosition(startMarker);
  }

  @Test
  public void volumeButtonsStepWithinZeroToOne() {
    start();
    pick(run);
    // From full volume, one step down gives 0.8, so each step is 0.2.
    click(R.id.vol_dec_btn);
    assertEquals("Volume 0.8", info());
    assertEquals(0.8f, shadowOf(player).getLeftVolume(), 0.001f);
    // After a second, the volume message gives way to the track title again.
    idle(1000);
    assertEquals("Title of run", info());
    // After four more presses the volume reaches 0; the remaining four must keep it there rather
    // than go below zero.
    for (int i = 0; i < 8; i++) click(R.id.vol_dec_btn);
    assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
    click(R.id.vol_inc_btn);
    // One step up from 0 gives 0.2.
    assertEquals("Volume 0.2", info());
  }

  @Test
  public void markersPickThePartAndLoopBackAtTheEnd() throws InterruptedException {
    start();
    pick(run);
    AudioSeekBar bar = activity.findViewById(R.id.seek_bar);
    // The first touch at 0.25 sets the start marker, below the 5000 ms midpoint; the second at 0.8
    // sets the end marker above it.
    touchSeekBar(0.25f);
    touchSeekBar(0.8f);
    assertTrue(0 < bar.getStartPos() && bar.getStartPos() < 5000);
    assertTrue(5000 < bar.getEndPos() && bar.getEndPos() < 10000);
    assertPosition(bar.getStartPos());
    // Runs 100 ms past the end marker, then tick() lets the updater see this and jump back to the
    // start marker.
    idle(bar.getEndPos() - bar.getStartPos() + 100);
    tick();
    assertTrue(activity.isPlaying());
    assertPosition(bar.getStartPos());
  }

  @Test
  public void settingsScreenTurnsLoopOffAndPlaybackStopsAtEndMarker() throws InterruptedException {
    start();
    pick(run);
    assertTrue(player.isLooping());
    Intent settings = open(R.id.settings_btn);
    assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
    ListView list = screen.getListView();
    // Item 0 of the settings list is the loop checkbox; clicking it turns looping off.
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // the loop box
    screen.finish();
    // The settings screen is closed without a result, just as a user leaving it would.
    answer(settings, Activity.RESULT_CANCELED, null);

    assertFalse(player.isLooping());
    assertTrue(activity.isPlaying());
    touchSeekBar(0.8f);
    int endMarker = ((AudioSeekBar) activity.findViewById(R.id.seek_bar)).getEndPos();
    // Runs past the end marker, and the test expects playback to stop at it and rewind to 0 once
    // looping is off.
    idle(endMarker + 100);
    tick();
    assertFalse(activity.isPlaying());
    assertPosition(0);
  }

  @Test
  public void trackMarkersAndVolumeSurviveAppRestart() {
    start();
    pick(run);
    touchSeekBar(0.3f);
    int startMarker = ((AudioSeekBar) activity.findViewById(R.id.seek_bar)).getStartPos();
    click(R.id.vol_dec_btn);
    // Fully destroys the activity; only stored preferences carry the track, marker and volume into
    // the next start().
    controller.pause().stop().destroy();

    start();
    assertEquals("Title of run", info());
    assertEquals(startMarker, ((AudioSeekBar) activity.findViewById(R.id.seek_bar)).getStartPos());
    assertPosition(startMarker);
    assertEquals(0.8f, shadowOf(player).getLeftVolume(), 0.001f);
  }

  @Test
  public void playbackSurvivesRotationAndBackground() throws InterruptedException {
    start();
    pick(run);
    idle(4000);
    tick();
    // Recreates the activity as a rotation would; the test expects playback to continue at the
    // 4000 ms reached before it.
    controller.recreate();
    activity = controller.get();
    assertTrue(activity.isPlaying());
    assertPosition(4000);
    // Going to the background and back must not stop playback either.
    controller.pause().stop();
    controller.restart().resume();
    assertTrue(activity.isPlaying());
  }

  @Test
  public void backAsksBeforeExit() {
    start();
    pressBack();
    // The latest dialog is the exit confirmation shown by the back press.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Done with Sporty Player?", ((TextView) dialog.findViewById(
        android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    assertEquals("Are you sure you want to exit?",
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    // The negative button keeps the activity open; later, the positive button finishes it.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle(0);
    assertFalse(activity.isFinishing());
    pressBack();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(0);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void delaySettingsOffOnAndEmptyField() {
    start();
    pick(run);
    // Turns the delay on with 3 seconds, then empties the field; the test expects the countdown to
    // stay in force after the empty entry.
    prefs().edit().putBoolean("delayPlayOpt", true).putString("delayPlay", "3").commit();
    closeSettings();
    prefs().edit().putString("delayPlay", "").commit();
    closeSettings();
    click(R.id.replay_btn);
    assertTrue(info().matches("Playback start in [23] seconds"));
    assertFalse(activity.isPlaying());

    // With the switch off, replay starts playing at once even though a delay value is stored.
    prefs().edit().putBoolean("delayPlayOpt", false).putString("delayPlay", "3").commit();
    closeSettings();
    click(R.id.replay_btn);
    assertTrue(activity.isPlaying());
  }
}
