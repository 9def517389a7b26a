/*
 * Drives the Audio549704 screen end to end under Robolectric, with the real AudioService and
 * AudioCacheService instances bound to it and every service intent the screen starts executed on
 * the test thread. setUp builds and binds both services before any screen exists. launch then
 * builds the screen and calls run, which drains the started-service queue. Each test step acts on
 * a view, menu or context item, calls run, and asserts on the intents recorded in started, the
 * services' state, and the views, dialogs and toasts. The list, options and row helpers force
 * layout and a menu refresh, so assertions see bound rows and the current checked state.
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
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.DialogInterface;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.widget.SeekBar;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The screen Audio549704 as Robolectric hosts it, its services bound and their intents run. */
@RunWith(RobolectricTestRunner.class)
public class Audio549704Test {
	/**
	 * Prefix of the manager's broadcast actions, so PM + "broadcast.ERROR" gives the full action
	 * name the screen listens for.
	 */
	private static final String PM = "com.miritix.abba.Audio549704.PlaylistManager.";
	/**
	 * Name of the saved playlist file in the app's files dir; the first test reads it and rewrites
	 * its timestamp.
	 */
	private static final String JSON = "Audio549704_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every non-binding intent that run handled, in handling order; actions, last and lastRingtone
	 * search it, and tests clear it to look at one phase only.
	 */
	private final List<Intent> started = new ArrayList<>();
	private ServiceController<AudioService> audioController;
	private ServiceController<AudioCacheService> cacheController;
	private AudioService audio;
	private AudioCacheService cache;
	private ActivityController<Audio549704> controller;
	private Audio549704 screen;
	/**
	 * Set only by tests that start the local server; tearDown stops it only when it is non-null.
	 */
	private LocalRadioServer radio;

	@Before
	public void setUp() throws Exception {
		// Keys a file-descriptor data source by its offset alone, so a source built by asset()
		// matches the one the player or retriever opens for the same asset, even though asset()
		// closes its descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		audioController = Robolectric.buildService(AudioService.class).create();
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		audio = audioController.get();
		cache = cacheController.get();
		bind("com.miritix.abba.audio.action.START", AudioService.class, audio.onBind(null));
		bind("com.miritix.abba.AudioCache.action.START", AudioCacheService.class, cache.onBind(null));
		// Clears the manager's static current playlist, so launch starts from the saved file or an
		// expansion rather than from a list another test left behind.
		Audio549704_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		// the broadcast manager outlives the test: the screen's receivers go with it
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// The services go after the screen, so the screen's pause/stop/destroy still runs against
		// live services.
		audioController.destroy();
		cacheController.destroy();
		if (radio != null) {
			radio.stop();
		}
	}

	/**
	 * Registers the binder for an intent with this action and component, so the screen's
	 * bindService connects to the service instance the test holds instead of a fresh one.
	 */
	private void bind(String action, Class<?> type, IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
				new ComponentName(app, type), binder);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs what was started as the services would: the manager's and helpers' jobs, the player's commands. */
	private void run() throws Exception {
		// Lets posted work run first, since the screen may start services from posted callbacks.
		idle();
		// Idles after each intent so broadcasts and posts it caused run before the next pop;
		// intents started while handling join the queue, and the loop ends only when it is empty.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			if (intent.getAction() != null && intent.getAction().endsWith(".START")) {
				continue; // a binding
			}
			// Recorded before handling, so an intent whose handling throws still appears in
			// started.
			started.add(intent);
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				// Both bound services get onStartCommand on the same instance the screen is bound
				// to, so their state is shared with the assertions.
				audio.onStartCommand(intent, 0, 1);
			} else if (type == AudioCacheService.class) {
				cache.onStartCommand(intent, 0, 1);
			} else if (type != SetRingtoneService.class) {
				// Any other component is built with the intent, created, and has its
				// onHandleIntent invoked reflectively (it need not be public), so its work is
				// finished when run returns.
				Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
				Method job = type.getDeclaredMethod("onHandleIntent", Intent.class);
				job.setAccessible(true);
				job.invoke(service, intent);
			}
		}
	}

	private void launch() throws Exception {
		// setup() drives create, start, postCreate, resume and visible, which is where the screen
		// binds and starts its manager jobs.
		controller = Robolectric.buildActivity(Audio549704.class).setup();
		screen = controller.get();
		run();
	}

	/** The actions started for a service, in order. */
	private List<String> actions(Class<?> type) {
		List<String> names = new ArrayList<>();
		for (Intent intent : started) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				// Keeps only the text after the last dot, so "...action.LOAD" is recorded as
				// "LOAD".
				names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}
		return names;
	}

	private RecyclerView list() {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Without a measure and a 480x800 layout the RecyclerView binds no holders, and
		// findViewHolderForAdapterPosition would return null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	private View row(int position) {
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	private Menu options() {
		// Idles first so a pending menu refresh, such as one from invalidateOptionsMenu, has
		// rebuilt the toolbar menu before it is read.
		idle();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private boolean option(int id) throws Exception {
		boolean handled = screen.onOptionsItemSelected(options().findItem(id));
		run();
		return handled;
	}

	/** Picks a context group for a row, as the row's context menu (or a caller) hands it on. */
	private void pick(int group, int position) throws Exception {
		// The item id carries the row position and the group id picks the action; the screen must
		// report it handled.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		assertTrue(screen.onContextItemSelected(item));
		run();
	}

	private Intent last(Class<?> type, String action) {
		Intent found = null;
		for (Intent intent : started) {
			// String.valueOf turns a null action into "null", so intents without an action never
			// match and never throw here.
			if (intent.getComponent().getClassName().equals(type.getName()) && String.valueOf(intent.getAction()).endsWith(action)) {
				found = intent;
			}
		}
		return found;
	}

	private int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void await(BooleanSupplier done) throws Exception {
		// Polls at most 400 times with 25 ms sleeps, about 10 seconds, idling the main looper so
		// results posted from background threads are delivered; the final assert fails the test on
		// timeout.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static Dialog alert() {
		return ShadowDialog.getLatestDialog();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void launchExpandsTheMixIntoTheListAndSavesItThenLoadsTheSavedList() throws Exception {
		launch();
		assertEquals("Radio Mix", screen.getSupportActionBar().getTitle().toString());
		assertNotNull(screen.findViewById(R.id.seekbar));
		// No saved file yet, so the load is followed by an expansion, and the expansion leaves the
		// saved JSON behind.
		assertEquals("[LOAD, EXPAND]", actions(Audio549704_PlaylistManager.class).toString());
		File json = new File(app.getFilesDir(), JSON);
		assertTrue(json.exists());
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Low Tone", rowTitle(0));
		assertEquals("Live", rowTitle(3));
		assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
		controller.pause().stop().destroy();

		// the saved list is fresh: loaded (and saved back), not expanded
		started.clear();
		launch();
		// The first SAVE was started by the destroyed screen but stays queued until the next run,
		// which is why it appears after started.clear().
		assertEquals("[SAVE, LOAD, SAVE]", actions(Audio549704_PlaylistManager.class).toString());
		assertEquals("Remote Tone", rowTitle(2));
		controller.pause().stop().destroy();
		// Drains the destroyed screen's SAVE now, so it cannot overwrite the timestamp rewritten
		// below.
		run();

		// two days old: stale, so expanded again
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
		// 2 * 24 * 3600 * 1000 = 172,800,000 ms back, two days before now.
		saved.put("timestamp", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		Files.write(json.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
		started.clear();
		launch();
		assertEquals("[LOAD, EXPAND]", actions(Audio549704_PlaylistManager.class).toString());
		assertEquals(4, list().getAdapter().getItemCount());
	}

	private DataSource asset(String name) throws Exception {
		AssetFileDescriptor fd = app.getAssets().openFd("audio/" + name);
		// Only the descriptor's offset and length matter to the data source key, so closing it
		// here does not affect matching.
		fd.close();
		return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	}

	@Test
	public void rowTapAndControlsPlayThroughTheServiceAndFollowItsBroadcasts() throws Exception {
		// A MediaInfo of 4000 ms duration with no preparation delay; the screen shows it as
		// "0:04", and tone2's 65000 ms as "1:05".
		ShadowMediaPlayer.addMediaInfo(asset("tone1.ogg"), new ShadowMediaPlayer.MediaInfo(4000, 0));
		ShadowMediaPlayer.addMediaInfo(asset("tone2.ogg"), new ShadowMediaPlayer.MediaInfo(65000, 0));
		// The player holds a different list before launch, so the screen's controls first act on
		// its own cursor only.
		audio.setPlaylist(new Playlist.PlaylistBuilder("other", "other")
				.addTracks(new String[] {"tone2.ogg"}, new String[] {"Other"}, new String[] {""}, new String[] {"file"}).build());
		launch();
		// the player holds another list: next moves this list's cursor only
		screen.findViewById(R.id.next).performClick();
		run();
		assertNull(last(AudioService.class, "NEXT"));
		// Next moved the screen's cursor from row 0 to row 1 without sending NEXT to the player.
		assertTrue(row(1).isActivated());

		row(0).performClick();
		run();
		assertEquals(0, last(AudioService.class, "PLAY").getIntExtra("com.miritix.abba.extra.TRACK_INDEX", -1));
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));
		View screenView = screen.getWindow().getDecorView();
		assertEquals("Low Tone", text(screenView, R.id.track_title));
		assertEquals("0:04", text(screenView, R.id.time_total));

		// the track ends: the next one plays (repeat off, in order)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		run();
		assertEquals("High Tone", text(screenView, R.id.track_title));
		assertEquals("1:05", text(screenView, R.id.time_total));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// A user change to 61000 ms seeks the player and shows "1:01".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		idle();
		assertEquals(61000, audio.getCurrentPosition());
		assertEquals("1:01", text(screenView, R.id.time_current));

		// paused: the play button shows and the time blinks
		screen.findViewById(R.id.pause).performClick();
		run();
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// After 1000 ms and again after another 500 ms the current time's visibility differs,
		// showing it toggles while paused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		int before = visibility(R.id.time_current);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(before != visibility(R.id.time_current));

		// this list is the player's now: prev goes through the service
		screen.findViewById(R.id.prev).performClick();
		run();
		assertNotNull(last(AudioService.class, "PREVIOUS"));
		assertEquals("Low Tone", text(screenView, R.id.track_title));
		screen.findViewById(R.id.play).performClick();
		run();
		assertEquals(0, last(AudioService.class, "PLAY").getIntExtra("com.miritix.abba.extra.TRACK_INDEX", -1));
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
	}

	@Test
	public void shuffleAndRepeatButtonsAndSubMenusChangeAndKeepTheModes() throws Exception {
		launch();
		SharedPreferences prefs = app.getSharedPreferences("com.miritix.abba.AudioActivity", 0);
		// Shuffle is stored as the PLAYLIST_MODE preference at once, without a run.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("Shuffle is on", toast());
		// Starting from OFF, each press moves to the next mode and wraps back to OFF after
		// ALL_TRACKS.
		String[] cycle = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
		for (String mode : cycle) {
			screen.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(mode, prefs.getString("REPEAT_MODE", null));
		}
		assertTrue(option(R.id.repeat_mode_all));
		option(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		// The menu is rebuilt from the stored modes, so the checked items reflect the preferences.
		screen.invalidateOptionsMenu();
		assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());

		// a new screen takes the kept modes
		controller.pause().stop().destroy();
		launch();
		// The new screen hands the stored repeat mode to the player's playlist.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
	}

	@Test
	public void shareSendsTheCurrentItemOrARowAsText() throws Exception {
		launch();
		option(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// With no row picked, the current item (row 0) is shared; a file track is shared without a
		// URI.
		assertEquals("Listening to Low Tone (Abba Tones)", share.getStringExtra(Intent.EXTRA_TEXT));

		// Group 4 shares the given row; the remote row also carries its URI.
		pick(4, 2);
		assertEquals("Listening to Remote Tone (Local Radio) http://localhost:8765/files/tone3.ogg",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stopAndGoToCurrentTrackOptions() throws Exception {
		launch();
		assertTrue(option(R.id.stop));
		assertNotNull(last(AudioService.class, "STOP"));
		assertTrue(option(R.id.goto_current_track));
		// After a stop there is no current track, so going to it only toasts.
		assertEquals("No current track", toast());
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerUntilExpandedOrAnExpandingError() throws Exception {
		launch();
		MenuItem refresh = options().findItem(R.id.refresh);
		started.clear();
		screen.onOptionsItemSelected(refresh);
		// The spinner replaces the refresh item's view before the expansion has run.
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		run();
		assertEquals("[EXPAND]", actions(Audio549704_PlaylistManager.class).toString());
		// The expansion's broadcast removes the spinner.
		assertNull(refresh.getActionView());
		assertEquals(4, list().getAdapter().getItemCount());

		screen.onOptionsItemSelected(refresh);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		// Sent by hand without run, so only the error ends this second refresh.
		Intent error = new Intent(PM + "broadcast.ERROR");
		error.putExtra("com.miritix.abba.PlaylistManager.extra.STATUS", "ERROR_EXPANDING");
		LocalBroadcastManager.getInstance(app).sendBroadcast(error);
		idle();
		assertNull(refresh.getActionView());
	}

	/** Track info of a row (context group 6): dialog 3 while it is looked up, then dialog 2. */
	private AlertDialog info(int position) throws Exception {
		pick(6, position);
		// The task field is cleared and dialog 2 replaces dialog 3 only when the background lookup
		// is done.
		await(() -> screen.trackInfoTask == null && alert() instanceof AlertDialog && alert().isShowing());
		// Android prepares a managed dialog on every showDialog; Robolectric only on its creation
		screen.onPrepareDialog(2, alert());
		return (AlertDialog) alert();
	}

	private boolean shown(Dialog dialog, int id) {
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The manager hands the screen a one-track list (as an expansion would). */
	private void expanded(String file, String type) {
		// Sets the static list directly and broadcasts the expansion, so the screen reloads
		// without running the manager; the track's title is "Missing" and its description "Gone".
		Audio549704_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio549704/playlist_1", "Audio549704/playlist_1")
				.addTracks(new String[] {file}, new String[] {"Missing"}, new String[] {"Gone"}, new String[] {type}).build());
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_EXPANDED"));
		idle();
	}

	@Test
	public void liveStreamInfoShowsItsStatusAndABadStatusPageIsNotAskedAgain() throws Exception {
		// A local server answers on localhost:8765, the host of the stream and the remote file.
		radio = LocalRadioServer.start();
		launch();
		AlertDialog dialog = info(3);
		String nl = System.getProperty("line.separator");
		// A live title is followed by two line separators and the song title reported by the
		// server.
		assertEquals("Live" + nl + nl + LocalRadioServer.SONG_TITLE, text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text).startsWith("Stream is online" + nl));
		assertTrue(shown(dialog, R.id.shoutcast_text));
		// Tag fields stay hidden for a live stream.
		assertFalse(shown(dialog, R.id.artist_text));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(screen.showingTrackInfo);

		// a bad status page: title and description only, and that uri is not asked again
		expanded("http://localhost:8765/other", "live");
		dialog = info(0);
		assertEquals("Missing", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertFalse(shown(dialog, R.id.shoutcast_text));
		assertTrue(shown(dialog, R.id.description_text));
		dialog.cancel();
		// The bad URI survives recreation of the screen.
		controller.recreate();
		screen = controller.get();
		run();
		assertEquals("http://localhost:8765/other", screen.lastBadStatusUri);
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		// A known bad status page is not looked up again: no task starts and the dialog shows
		// straight away.
		assertNull(screen.trackInfoTask);
		idle();
		assertTrue(alert().isShowing());
	}

	@Test
	public void fileInfoShowsItsTagsAndCancellingOrAMissingAssetEndTheLookup() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(asset("tone1.ogg"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Abba");
		ShadowMediaMetadataRetriever.addMetadata(asset("tone1.ogg"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1976");
		String remote = "http://localhost:8765/files/tone3.ogg";
		// A remote URI is keyed with an empty header map, matching how the retriever is asked for
		// it.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Arrival");
		launch();
		AlertDialog dialog = info(0);
		assertEquals("Abba", text(dialog.getWindow().getDecorView(), R.id.artist_text));
		assertEquals("1976", text(dialog.getWindow().getDecorView(), R.id.year_text));
		// Only tags that were found are shown; tone1 has no album.
		assertFalse(shown(dialog, R.id.album_text));
		dialog.cancel();
		dialog = info(2);
		assertEquals("Arrival", text(dialog.getWindow().getDecorView(), R.id.album_text));
		assertFalse(shown(dialog, R.id.artist_text));
		assertFalse(shown(dialog, R.id.shoutcast_text));
		dialog.cancel();

		// cancelling dialog 3 cancels the lookup (held in the queue meanwhile): no dialog 2 follows
		CountDownLatch hold = new CountDownLatch(1);
		// Blocks the serial executor, so the next lookup stays queued until the latch is released.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		RoboMenuItem item = new RoboMenuItem(2);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		InfoTask task = screen.trackInfoTask;
		// The latest dialog is dialog 3, shown while the lookup waits; cancelling it cancels the
		// task.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		hold.countDown();
		assertTrue(task.isCancelled());
		assertNull(screen.trackInfoTask);
		assertNull(screen.pendingContextItem);
		// Gives a late result time to be posted; the dialog held from the earlier lookup stays
		// hidden.
		Thread.sleep(200);
		idle();
		assertFalse(dialog.isShowing());

		// an asset that cannot be opened still shows the title and description
		expanded("missing.ogg", "file");
		dialog = info(0);
		assertEquals("Missing", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Gone", text(dialog.getWindow().getDecorView(), R.id.description_text));
		assertFalse(shown(dialog, R.id.artist_text));
	}

	private void allowWriteSettings(int mode) {
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED makes the screen send the user to the system write-settings page;
		// MODE_ALLOWED lets it go on.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	private void answer(int button) {
		((AlertDialog) alert()).getButton(button).performClick();
		idle();
	}

	private Intent lastRingtone() {
		Intent found = null;
		for (Intent intent : started) {
			// The last SetRingtoneService intent that run recorded, or null when none was started.
			found = intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()) ? intent : found;
		}
		return found;
	}

	/** The system's answer to the screen's storage request: granted. */
	private void granted(int requestCode) throws Exception {
		// The request code is the one the screen used, so the answer reaches the matching request.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		Intent answer = new Intent();
		// The answer carries the permission names and results the platform returns for a
		// permission request, here WRITE_EXTERNAL_STORAGE granted.
		answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE});
		answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED});
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, answer);
		run();
	}

	@Test
	public void setAsSoundAsksForTheGrantsThenHandsTheTrackToSetRingtoneService() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		launch();
		// Group 1 on row 0 first shows a dialog explaining the write-settings grant.
		pick(1, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// Request code 50 for the settings page; the storage request that follows uses the group,
		// 1.
		assertEquals(50, settings.requestCode);
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		granted(1);
		Intent set = lastRingtone();
		assertEquals("audio", set.getStringExtra("com.miritix.abba.SetRingtoneService.AUDIO_FOLDER"));
		// Type 1 matches RingtoneManager.TYPE_RINGTONE; type 4 below matches TYPE_ALARM.
		assertEquals(1, set.getIntExtra("com.miritix.abba.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Low Tone", ((AudioItem) set.getParcelableExtra("com.miritix.abba.SetRingtoneService.AUDIO_ITEM")).title);

		// refused once: the rationale first; "no" drops the request, "yes" asks again; alarm is type 4
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
		pick(3, 1);
		// After a refusal the rationale dialog comes first; "no" starts no request.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		pick(3, 1);
		answer(DialogInterface.BUTTON_POSITIVE);
		granted(3);
		assertEquals(4, lastRingtone().getIntExtra("com.miritix.abba.SetRingtoneService.RINGTONE_TYPE", 0));

		// the refusals: a live stream, no external storage, a ringtone without a phone radio
		shadowOf(app).grantPermissions(storage);
		int sets = started.size();
		pick(2, 3);
		assertTrue(toast().startsWith("A live stream cannot be set"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		pick(2, 0);
		assertTrue(toast().startsWith("No external storage"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Without a phone radio a ringtone is refused; the count check proves no service was
		// started.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		pick(1, 0);
		assertEquals("This device has no phone to ring", toast());
		assertEquals(sets, started.size());
	}

	private void network(int type) {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The type decides whether the network counts as metered: wifi is not, mobile is.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void contextGroups11To19CacheDownloadPlayPauseStopRestartAndDelete() throws Exception {
		// Every source gets 3000 ms, so any track the player opens can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		network(ConnectivityManager.TYPE_WIFI);
		radio = LocalRadioServer.start();
		String remote = "http://localhost:8765/files/tone3.ogg";
		launch();
		// Group 12 downloads row 2; the downloader ran inside run, so the copy exists right away.
		pick(12, 2);
		assertTrue(cache.isItemCached(remote));
		File copy = new File(cache.getItemPath(remote));
		assertTrue(copy.exists());
		pick(19, 2);
		// Deletion (group 19) is awaited, since the file and the cache state may change after run
		// returns.
		await(() -> !copy.exists() && !cache.isItemCached(remote));

		// cached, then played from the cached copy through the PLAY the download fires
		pick(11, 2);
		assertTrue(copy.exists());
		Intent play = last(AudioService.class, "PLAY");
		assertEquals(2, play.getIntExtra("com.miritix.abba.extra.TRACK_INDEX", -1));
		assertEquals("Audio549704/playlist_1", play.getStringExtra("com.miritix.abba.extra.PLAYLIST_ID"));
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertFalse(audio.isStreaming());

		// the cache service connecting again reconciles the states with the player
		cache.setItemStatus("tone1.ogg", CacheItem.CacheItemStatus.STREAMING);
		// Restarting the screen makes it bind to the cache service again, which triggers the
		// reconciliation.
		controller.pause().stop().restart().resume();
		run();
		await(() -> cache.getCacheItem(remote).status == CacheItem.CacheItemStatus.PLAYING
				&& cache.getCacheItem("tone1.ogg").status == CacheItem.CacheItemStatus.STOPPED);
		assertTrue(cache.getCacheItem(remote).complete);
		// on a metered network the cached copy is not read
		network(ConnectivityManager.TYPE_MOBILE);
		controller.pause().stop().restart().resume();
		run();
		await(() -> !cache.getCacheItem(remote).complete);

		// Groups 16, 18, 17 and 15 pause, rewind to 0, stop and play the given row.
		pick(16, 2);
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		pick(18, 2);
		assertEquals(0, audio.getCurrentPosition());
		assertEquals(0, cache.getCacheItem(remote).size);
		pick(17, 2);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		pick(15, 1);
		assertEquals(1, last(AudioService.class, "PLAY").getIntExtra("com.miritix.abba.extra.TRACK_INDEX", -1));
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());

		// a queued download is cancelled
		RoboMenuItem download = new RoboMenuItem(2);
		download.setGroupId(12);
		// Without run the download intent stays queued, so group 13 cancels it by its source URI.
		screen.onContextItemSelected(download);
		pick(13, 2);
		Intent cancel = last(FileDownloader.class, "CANCEL");
		assertEquals(remote, cancel.getStringExtra("com.miritix.abba.extra.FROM_URI"));
	}
}
