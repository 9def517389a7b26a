package com.miritix.abba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.widget.SeekBar;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The screen Audio549704 as Robolectric hosts it, its services bound and their intents run. */
@RunWith(RobolectricTestRunner.class)
public class Audio549704Test {
	private static final String PM = "com.miritix.abba.Audio549704.PlaylistManager.";
	private static final String JSON = "Audio549704_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> started = new ArrayList<>();
	private ServiceController<AudioService> audioController;
	private ServiceController<AudioCacheService> cacheController;
	private AudioService audio;
	private AudioCacheService cache;
	private ActivityController<Audio549704> controller;
	private Audio549704 screen;
	private LocalRadioServer radio;

	@Before
	public void setUp() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		audioController = Robolectric.buildService(AudioService.class).create();
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		audio = audioController.get();
		cache = cacheController.get();
		bind("com.miritix.abba.audio.action.START", AudioService.class, audio.onBind(null));
		bind("com.miritix.abba.AudioCache.action.START", AudioCacheService.class, cache.onBind(null));
		Audio549704_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		// the broadcast manager outlives the test: the screen's receivers go with it
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		audioController.destroy();
		cacheController.destroy();
		if (radio != null) {
			radio.stop();
		}
	}

	private void bind(String action, Class<?> type, IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
				new ComponentName(app, type), binder);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs what was started as the services would: the manager's and helpers' jobs, the player's commands. */
	private void run() throws Exception {
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			if (intent.getAction() != null && intent.getAction().endsWith(".START")) {
				continue; // a binding
			}
			started.add(intent);
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				audio.onStartCommand(intent, 0, 1);
			} else if (type == AudioCacheService.class) {
				cache.onStartCommand(intent, 0, 1);
			} else if (type != SetRingtoneService.class) {
				Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
				Method job = type.getDeclaredMethod("onHandleIntent", Intent.class);
				job.setAccessible(true);
				job.invoke(service, intent);
			}
		}
	}

	private void launch() throws Exception {
		controller = Robolectric.buildActivity(Audio549704.class).setup();
		screen = controller.get();
		run();
	}

	/** The actions started for a service, in order. */
	private List<String> actions(Class<?> type) {
		List<String> names = new ArrayList<>();
		for (Intent intent : started) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}
		return names;
	}

	private RecyclerView list() {
		RecyclerView list = screen.findViewById(R.id.recycler);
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
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		assertTrue(screen.onContextItemSelected(item));
		run();
	}

	private Intent last(Class<?> type, String action) {
		Intent found = null;
		for (Intent intent : started) {
			if (intent.getComponent().getClassName().equals(type.getName()) && intent.getAction().endsWith(action)) {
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
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static AlertDialog alert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void launchExpandsTheMixIntoTheListAndSavesItThenLoadsTheSavedList() throws Exception {
		launch();
		assertEquals("Radio Mix", screen.getSupportActionBar().getTitle().toString());
		assertNotNull(screen.findViewById(R.id.seekbar));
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
		assertEquals("[SAVE, LOAD, SAVE]", actions(Audio549704_PlaylistManager.class).toString());
		assertEquals("Remote Tone", rowTitle(2));
		controller.pause().stop().destroy();
		run();

		// two days old: stale, so expanded again
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
		saved.put("timestamp", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		Files.write(json.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
		started.clear();
		launch();
		assertEquals("[LOAD, EXPAND]", actions(Audio549704_PlaylistManager.class).toString());
		assertEquals(4, list().getAdapter().getItemCount());
	}

	private DataSource asset(String name) throws Exception {
		AssetFileDescriptor fd = app.getAssets().openFd("audio/" + name);
		fd.close();
		return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	}

	@Test
	public void rowTapAndControlsPlayThroughTheServiceAndFollowItsBroadcasts() throws Exception {
		ShadowMediaPlayer.addMediaInfo(asset("tone1.ogg"), new ShadowMediaPlayer.MediaInfo(4000, 0));
		ShadowMediaPlayer.addMediaInfo(asset("tone2.ogg"), new ShadowMediaPlayer.MediaInfo(65000, 0));
		launch();
		row(0).performClick();
		run();
		assertEquals(0, last(AudioService.class, "PLAY").getIntExtra("com.miritix.abba.extra.TRACK_INDEX", -1));
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals("Low Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:04", text(screen.getWindow().getDecorView(), R.id.time_total));

		screen.findViewById(R.id.pause).performClick();
		run();
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));

		// playing this playlist, next goes through the service
		screen.findViewById(R.id.next).performClick();
		run();
		assertNotNull(last(AudioService.class, "NEXT"));
		assertEquals("High Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		idle();
		assertEquals(61000, audio.getCurrentPosition());
		assertEquals("1:01", text(screen.getWindow().getDecorView(), R.id.time_current));

		screen.findViewById(R.id.play).performClick();
		run();
		assertEquals(1, last(AudioService.class, "PLAY").getIntExtra("com.miritix.abba.extra.TRACK_INDEX", -1));
		screen.findViewById(R.id.prev).performClick();
		run();
		assertNotNull(last(AudioService.class, "PREVIOUS"));
	}

	@Test
	public void shuffleAndRepeatButtonsAndSubMenusChangeAndKeepTheModes() throws Exception {
		launch();
		SharedPreferences prefs = app.getSharedPreferences("com.miritix.abba.AudioActivity", 0);
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("Shuffle is on", toast());
		String[] cycle = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
		for (String mode : cycle) {
			screen.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(mode, prefs.getString("REPEAT_MODE", null));
		}
		assertTrue(option(R.id.repeat_mode_all));
		option(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		screen.invalidateOptionsMenu();
		assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());

		// a new screen takes the kept modes
		controller.pause().stop().destroy();
		launch();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
	}
}
