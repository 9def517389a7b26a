/*
 * Drives the Audio549481 screen end to end under Robolectric. The real AudioService and
 * AudioCacheService are created and their binders registered, so the screen's bindService calls
 * connect. AsyncTasks wait on a paused executor until background() runs them, and forward()
 * replays the intents the screen starts into AudioService. Each test acts through views, menus,
 * dialogs and context items, then checks the screen, the service state, toasts, stored preferences
 * or the intents sent. Asset tones get fixed durations and metadata keyed by file offset, so the
 * player and retriever recognise them.
 */
package com.miritix.abba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** The fixed-list screen as Robolectric hosts it, driving the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio549481Test {
	/**
	 * Prefix of the intent extra keys, such as TRACK_INDEX and PLAYLIST_ID.
	 */
	private static final String EXTRA = "com.miritix.abba.extra.";
	/**
	 * Base of the remote uris in loadRemoteList: a file, a stream with a status page, and a stream
	 * whose page is bad.
	 */
	private static final String RADIO = "http://localhost:8765";

	private Application app;
	private ServiceController<AudioService> audioController;
	private AudioService audio;
	private AudioCacheService cache;
	private ActivityController<Audio549481> controller;
	private Audio549481 screen;
	private PausedExecutorService tasks;
	/**
	 * Null unless a test starts the local radio server; tearDown stops it only then.
	 */
	private LocalRadioServer radio;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// LocalBroadcastManager's instance outlives a test, and with it the receivers of screens
		// other tests left running.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Clearing the static makes the next getInstance build a fresh manager with no receivers.
		instance.set(null, null);
		tasks = new PausedExecutorService();
		// AsyncTasks queue on this paused executor and run only in background(), so a test can
		// check the progress dialog, or cancel, before the work runs.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The data source key uses only the asset's offset, not the descriptor. Each fresh openFd
		// of one asset therefore maps to the same key the player and retriever were given.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String name : new String[] {"tone1.ogg", "tone2.ogg"}) {
			// Each tone gets a 4000 ms duration with no preparation delay, which shows as "0:04".
			ShadowMediaPlayer.addMediaInfo(assetSource(name), new ShadowMediaPlayer.MediaInfo(4000, 0));
		}
		audioController = Robolectric.buildService(AudioService.class).create();
		audio = audioController.get();
		// Created but not started; registering its binder lets the screen's bindService reach this
		// instance.
		bindable(audio, "com.miritix.abba.audio.action.START");
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		bindable(cache, "com.miritix.abba.AudioCache.action.START");
		controller = Robolectric.buildActivity(Audio549481.class).setup();
		screen = controller.get();
		// Runs what the screen posted during setup before any test acts.
		idle();
	}

	@After
	public void tearDown() {
		// Pausing and stopping the screen runs its unbinding, as the cache test checks, before the
		// playback service is destroyed.
		controller.pause().stop().destroy();
		audioController.destroy();
		if (radio != null) {
			radio.stop();
		}
	}

	/** Runs the AsyncTasks the screen started, then what they posted. */
	private void background() {
		// runAll executes the queued background work; the results are then posted to the main
		// looper, which idle() delivers.
		tasks.runAll();
		idle();
	}

	/** Gives the screen a list with a remote file and two streams, as its manager would. */
	private void loadRemoteList() {
		// Four parallel arrays of uris, titles, descriptions and types: row 0 is a local asset,
		// row 1 a remote file, and rows 2 and 3 live streams.
		Audio549481_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio549481/playlist_0", "Audio549481/playlist_0")
				.addTracks(new String[] {"tone1.ogg", RADIO + "/files/tone3.ogg", RADIO + "/live", RADIO + "/other"},
						new String[] {"Low Tone", "Remote Tone", "Live", "Bad Page"}, new String[] {"", "", "Local radio", "No status"},
						new String[] {"file", "file", "live", "live"}).build());
		// The loaded broadcast makes the screen take the new current list and pass it to the
		// service, which the size check confirms.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.miritix.abba.Audio549481.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		idle();
		assertEquals(4, audio.getPlaylist().size());
	}

	private DataSource assetSource(String name) throws Exception {
		AssetFileDescriptor fd = app.getAssets().openFd("audio/" + name);
		// Closed at once, because only its offset, length and descriptor are needed to build the
		// key.
		fd.close();
		return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	}

	private void bindable(Service service, String action) {
		// The intent must match the screen's binding: the same action and the explicit service
		// class.
		Intent intent = new Intent(action, null, app, service.getClass());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, service.getClass()), service.onBind(intent));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next service intent the screen started with this action (or to this class), skipping others. */
	private Intent started(String action) {
		Intent intent;
		// Each call consumes the started-service queue, so intents skipped here are gone for later
		// calls. Intents with no matching action, such as the ringtone service's, match by
		// component class name.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (action.equals(intent.getAction()) || action.equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	/** Hands the screen's next intent with this action to the playback service. */
	private Intent forward(String action) {
		Intent intent = started("com.miritix.abba.audio.action." + action);
		assertNotNull(action, intent);
		// Under Robolectric the screen's startService call is only recorded; startCommand hands
		// the same intent to the real service so playback actually changes.
		audioController.withIntent(intent).startCommand(0, 1);
		idle();
		return intent;
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id) {
		view(id).performClick();
		idle();
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) view(R.id.recycler);
		// Measuring and laying out at 480 by 800 makes the RecyclerView create and bind its
		// holders; before that, no holder exists for the position.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void canWriteSettings(boolean allowed) {
		// MODE_ERRORED denies the write-settings app-op, so the screen must ask for it before
		// setting a sound.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private Menu menu() {
		// A fresh menu each time; onPrepareOptionsMenu sets the checked states, so reads reflect
		// the current modes.
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private boolean option(int id) {
		boolean handled = screen.onOptionsItemSelected(menu().findItem(id));
		idle();
		return handled;
	}

	private void context(int group, int position) {
		// The item id carries the row position and the group picks the action. The tests use 1
		// ringtone, 2 notification, 3 alarm, 4 share, 6 track info, and 11 to 19 for row playback
		// and caching.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		idle();
	}

	/** Clicks a button of the dialog on screen. */
	private void button(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Idles so the handlers the click posted run before the test looks.
		idle();
	}

	private String sharedText() {
		// Consumes the next started activity, so two shares in a row each read their own intent.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void launchShowsTitleControlsAndTracks() {
		// Before any playback the pause button is hidden, the seek bar disabled and the total time
		// zero.
		assertEquals("Tones", ((Toolbar) view(R.id.toolbar)).getTitle().toString());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		assertFalse(view(R.id.seekbar).isEnabled());
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_total));
		assertEquals("Low Tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("High Tone", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
		assertEquals(2, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
		// The service is handed the screen's list; a fixed list has no refresh item.
		assertEquals(2, audio.getPlaylist().size());
		assertNull(menu().findItem(R.id.refresh));
	}

	@Test
	public void rowTapPlayButtonPauseAndSteps() {
		// Tapping row 1 makes the screen start PLAY with TRACK_INDEX 1; forward then delivers it
		// so the service really plays.
		row(1).performClick();
		idle();
		Intent play = forward("PLAY");
		assertEquals(1, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		assertTrue(audio.isPlaying());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals("High Tone", text(R.id.track_title));
		assertEquals("0:04", text(R.id.time_total));
		// The adapter marks only the service's current row.
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_now_playing).getVisibility());
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_now_playing).getVisibility());

		audio.seekTo(2500);
		idle();
		// Position 2500 ms is shown truncated to "0:02"; the seek bar's progress is in
		// milliseconds.
		assertEquals("0:02", text(R.id.time_current));
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		assertEquals(2500, seekBar.getProgress());
		// A drag of the seek bar seeks the player.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3100, true);
		idle();
		assertEquals(3100, audio.getCurrentPosition());
		assertEquals("0:03", text(R.id.time_current));

		click(R.id.pause);
		forward("PAUSE");
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// The paused time blinks.
		shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

		// Previous moves from row 1 to row 0, and next moves back to row 1.
		click(R.id.prev);
		forward("PREVIOUS");
		assertEquals("Low Tone", text(R.id.track_title));
		click(R.id.next);
		forward("NEXT");
		assertEquals(1, audio.getPlaylist().getCurrentIndex());

		// Play sends the service's current index, 1, not the first row.
		click(R.id.play);
		assertEquals(1, forward("PLAY").getIntExtra(EXTRA + "TRACK_INDEX", -1));
		assertTrue(audio.isPlaying());
	}

	@Test
	public void stepsMoveTheListCursorWhenTheServiceHoldsAnotherList() {
		// The playlist built here is not the screen's list. The step buttons therefore leave the
		// service alone and move only the list's marker, from row 0 to 1 and back.
		Playlist other = new Playlist.PlaylistBuilder(screen).build();
		audio.setPlaylist(other);
		click(R.id.next);
		assertNull(started("com.miritix.abba.audio.action.NEXT"));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_now_playing).getVisibility());
		click(R.id.prev);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_now_playing).getVisibility());
	}

	@Test
	public void shuffleAndRepeatModesChangeShowAndPersist() {
		// Each repeat tap advances one mode: off to one track, then all, then off again, with a
		// toast each time.
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		// The options menu also sets the mode, checks its item, and stores its name under
		// REPEAT_MODE in the screen's preferences file.
		assertTrue(option(R.id.repeat_mode_single));
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		assertEquals("ONE_TRACK", app.getSharedPreferences("com.miritix.abba.AudioActivity", 0).getString("REPEAT_MODE", null));

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		// Shuffle is turned on by the indicator and off again through the options menu.
		option(R.id.shuffle_mode_off);
		assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());

		// A new screen reads the stored modes.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Audio549481.class).setup();
		screen = controller.get();
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shareFromOptionsAndRowMenu() {
		// Nothing plays yet, so sharing names the first track.
		assertTrue(option(R.id.share));
		assertEquals("Listening to Low Tone", sharedText());
		// A row's long-press menu: info, ringtone, notification, alarm, share.
		ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
		row(1).createContextMenu(rowMenu);
		assertEquals("High Tone", rowMenu.getHeaderTitle().toString());
		// Five items; the fifth, group 4, shares that row's track instead of the playing one.
		assertEquals(5, rowMenu.size());
		assertEquals(4, rowMenu.getItem(4).getGroupId());
		screen.onContextItemSelected(rowMenu.getItem(4));
		assertEquals("Listening to High Tone", sharedText());
		screen.onItemClick(1);
		// Once row 1 plays, the options share names it too.
		forward("PLAY");
		option(R.id.share);
		assertEquals("Listening to High Tone", sharedText());
	}

	@Test
	public void trackInfoReadsTheAssetTagsAndCancels() throws Exception {
		// Tags are keyed by the same offset-based source the screen's retriever opens; with no
		// album tag set, the album heading hides.
		ShadowMediaMetadataRetriever.addMetadata(assetSource("tone2.ogg"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
		ShadowMediaMetadataRetriever.addMetadata(assetSource("tone2.ogg"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		context(6, 1);
		// Group 6 on row 1 first shows a progress dialog while the lookup waits on the paused
		// executor.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		background();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof AlertDialog);
		assertEquals("High Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tone Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
		// A local file has no stream status, so that section is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("A two second tone at 660 Hz.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		button(DialogInterface.BUTTON_POSITIVE);
		// Confirming the dialog clears the screen's showing flag.
		assertFalse(screen.showingTrackInfo);

		// Cancelling the progress dialog cancels the lookup.
		context(6, 0);
		// The task is kept before cancelling so its state can be checked afterwards.
		InfoTask task = screen.infoTask;
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertTrue(task.isCancelled());
		assertNull(screen.pendingInfoItem);
	}
	@Test
	public void liveStreamInfoShowsItsStatusAndABadPageIsNotAskedAgain() throws Exception {
		// Row 2 reads its status page from the local server; the dialog title joins the track
		// title and the song on air.
		radio = LocalRadioServer.start();
		loadRemoteList();
		context(6, 2);
		background();
		Dialog info = ShadowDialog.getLatestDialog();
		String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
		assertTrue(title, title.startsWith("Live\n\n") && title.endsWith(LocalRadioServer.SONG_TITLE));
		String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.startsWith("Stream is online\nListeners: "));
		assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		// A stream shows its status instead of file tags.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		info.cancel();
		idle();

		// (Robolectric prepares a managed dialog only when it creates it, so the fields are read.)
		context(6, 3);
		background();
		// Row 3's page is unreadable: the dialog still shows, with an empty status text, and its
		// uri is remembered.
		assertTrue(screen.showingTrackInfo);
		assertEquals("Bad Page", screen.infoTitle);
		assertEquals("", screen.infoShoutcast);
		assertEquals(RADIO + "/other", screen.lastBadStatusUri);
		// The bad page is remembered across recreation and not read again.
		controller.recreate();
		screen = controller.get();
		idle();
		assertEquals(RADIO + "/other", screen.lastBadStatusUri);
		loadRemoteList();
		context(6, 3);
		// With the uri remembered, no lookup task starts and the dialog opens at once with no
		// status section.
		assertNull(screen.infoTask);
		assertEquals("Bad Page", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void soundAsksForWriteSettingsAndStorageThenCallsTheService() {
		canWriteSettings(false);
		// Group 2 on row 1 asks for write-settings access first; the positive button opens the
		// system page with request code 50.
		context(2, 1);
		button(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		assertEquals(50, settings.requestCode);
		canWriteSettings(true);
		// Once access is granted, the result leads to the storage permission request, whose code 2
		// matches the sound group.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A result of 0, PERMISSION_GRANTED, starts the ringtone service with the asset name, the
		// "audio" folder and type 2, RingtoneManager.TYPE_NOTIFICATION.
		screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {0});
		Intent set = started("com.miritix.abba.SetRingtoneService");
		assertEquals("tone2.ogg", ((AudioItem) set.getParcelableExtra("com.miritix.abba.SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals("audio", set.getStringExtra("com.miritix.abba.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(2, set.getIntExtra("com.miritix.abba.SetRingtoneService.RINGTONE_TYPE", 0));
		// Granted, the alarm (menu 3) is set at once as RingtoneManager.TYPE_ALARM.
		context(3, 0);
		assertEquals(4, started("com.miritix.abba.SetRingtoneService").getIntExtra("com.miritix.abba.SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void soundRefusalsAndDeclinedRequests() {
		// Declining the write-settings request drops it.
		canWriteSettings(false);
		context(1, 0);
		button(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		canWriteSettings(true);
		// The storage rationale comes first when the system asks for one; declining asks nothing.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		context(1, 0);
		button(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getLastRequestedPermission());
		context(1, 0);
		button(DialogInterface.BUTTON_POSITIVE);
		// The positive rationale button requests storage with code 1, matching the ringtone group;
		// the -1 result, PERMISSION_DENIED, then starts nothing.
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
		assertNull(started("com.miritix.abba.SetRingtoneService"));

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		loadRemoteList();
		// Row 2 is a stream, so the notification choice is refused with a toast.
		context(2, 2);
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// Without a phone radio the row menu offers no ringtone.
		ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
		row(0).createContextMenu(rowMenu);
		assertEquals(4, rowMenu.size());
		// Choosing the ringtone anyway is refused with a toast, and with no storage mounted the
		// alarm is refused too; none of these starts the service.
		context(1, 0);
		assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		context(3, 0);
		assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(started("com.miritix.abba.SetRingtoneService"));
	}

	@Test
	public void optionsStopAndGoToCurrentTrack() {
		// After a stop, going to the current track finds none and only toasts.
		screen.onItemClick(0);
		forward("PLAY");
		assertTrue(option(R.id.stop));
		forward("STOP");
		assertTrue(audio.isStopped());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertTrue(option(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cacheServiceIsBoundAndItsStatesReconciledOnConnect() {
		// Stale cache states are set before the screen's connection work runs in background().
		cache.setItemComplete("tone1.ogg", true);
		cache.setItemStatus("tone2.ogg", CacheItem.CacheItemStatus.PLAYING);
		background();
		// No cached file for tone1 and tone2 is not what plays.
		assertFalse(cache.getCacheItem("tone1.ogg").complete);
		assertEquals(CacheItem.CacheItemStatus.STOPPED, cache.getCacheItem("tone2.ogg").status);
		controller.pause().stop();
		// Stopping the screen unbinds both connections, playback and cache, and restarting binds
		// both again.
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
		controller.restart();
		idle();
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void rowActionsOfGroupsElevenToNineteen() {
		loadRemoteList();
		// 11: caches the remote track; its PendingIntent plays it in AudioService afterwards.
		context(11, 1);
		// With the cache service bound, group 11 on the remote row starts the file downloader for
		// its uri; group 13 then cancels it.
		Intent download = started("com.miritix.abba.FileDownloader");
		assertEquals(RADIO + "/files/tone3.ogg", download.getStringExtra("com.miritix.abba.extra.FROM_URI"));
		context(13, 1);
		assertNotNull(started("com.miritix.abba.FileDownloader.action.CANCEL"));
		// Local files and streams are not cached.
		context(11, 0);
		context(12, 2);
		assertNull(started("com.miritix.abba.FileDownloader"));

		context(14, 0);
		// Group 14 plays row 0; group 18 then brings its position back to 0 from 1500 ms.
		assertEquals(0, forward("PLAY").getIntExtra(EXTRA + "TRACK_INDEX", -1));
		audio.seekTo(1500);
		context(18, 0);
		assertEquals(0, audio.getCurrentPosition());
		// Pause and stop act on the current row only.
		context(16, 1);
		assertNull(started("com.miritix.abba.audio.action.PAUSE"));
		context(16, 0);
		forward("PAUSE");
		assertTrue(audio.isPaused());
		// Group 15 resumes with PLAY, and group 17 stops.
		context(15, 0);
		forward("PLAY");
		context(17, 0);
		forward("STOP");
		assertTrue(audio.isStopped());

		// Without the cache service the actions go to it as intents.
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			// Every bound connection is told the cache service left, so later cache actions fall
			// back to started intents.
			connection.onServiceDisconnected(new ComponentName(app, AudioCacheService.class));
		}
		context(19, 1);
		// Group 19 deletes the cached file by its uri.
		assertEquals(RADIO + "/files/tone3.ogg", started("com.miritix.abba.AudioCache.action.DELETE").getStringExtra("com.miritix.abba.extra.FROM_URI"));
		context(12, 1);
		// Group 12 downloads without autoplay; group 11 adds a PendingIntent that plays row 1 of
		// this playlist once the download is done.
		assertFalse(started("com.miritix.abba.AudioCache.action.DOWNLOAD").getBooleanExtra("com.miritix.abba.extra.AUTOPLAY", true));
		context(11, 1);
		Intent autoPlay = shadowOf((PendingIntent) started("com.miritix.abba.AudioCache.action.DOWNLOAD")
				.getParcelableExtra("com.miritix.abba.extra.AUTOPLAY_INTENT")).getSavedIntent();
		assertEquals("com.miritix.abba.audio.action.PLAY", autoPlay.getAction());
		assertEquals(1, autoPlay.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		assertEquals("Audio549481/playlist_0", autoPlay.getStringExtra(EXTRA + "PLAYLIST_ID"));
	}
}
