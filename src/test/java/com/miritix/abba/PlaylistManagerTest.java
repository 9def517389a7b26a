/*
 * Drives the two playlist manager services by calling onHandleIntent directly with LOAD, SAVE,
 * EXPAND and CANCEL intents. The outcome of each call is checked by the local broadcasts it sends
 * and by the status the manager stores, read back with readStatus. listen() registers one receiver
 * for every reply name of both managers and clears both static current playlists. sent() runs a
 * job on the test thread and then drains the main looper, so the replies are in received before
 * their names are read. age() rewrites the saved timestamp of a playlist file to test how old a
 * file may be before it is refused.
 */
package com.miritix.abba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist managers driven by the intents the screens send, observed by their broadcasts and prefs. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action prefixes of the two managers: a request is prefix + "action." + NAME, as job() builds
	 * it, and a reply is prefix + "broadcast." + NAME, as listen() filters it.
	 */
	private static final String M481 = "com.miritix.abba.Audio549481.PlaylistManager.";
	private static final String M704 = "com.miritix.abba.Audio549704.PlaylistManager.";
	/**
	 * Extra-key prefix used for both managers alike: FILENAME, STATUS, PLAYLIST_ID and the
	 * resource ids and flag that EXPAND reads.
	 */
	private static final String EXTRA = "com.miritix.abba.PlaylistManager.extra.";
	/**
	 * Names of the files written by SAVE, resolved under the app's files directory, which is where
	 * age() and the existence check in expandAndSaveErrors look for them.
	 */
	private static final String FILE481 = "Audio549481_playlist.json";
	private static final String FILE704 = "Audio549704_playlist.json";

	/**
	 * The same Context goes to LocalBroadcastManager, readStatus and getFilesDir, so everything
	 * the tests observe comes from one app.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver on the main looper and cleared by sent(); tests read received.get(0)
	 * right after sent() to inspect extras such as PLAYLIST_ID.
	 */
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String manager : new String[] { M481, M704 }) {
			for (String name : new String[] { "ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
					"PLAYLIST_SAVED" }) {
				filter.addAction(manager + "broadcast." + name);
			}
		}
		// An intent matches only if each of its categories is in the filter, so adding DEFAULT
		// lets replies through whether or not they carry that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Both managers keep their current playlist in static state, so each test starts with none
		// set, whatever ran before.
		Audio549481_PlaylistManager.setCurrentPlaylist(null);
		Audio549704_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Runs a job as the manager's worker does; the broadcasts it sent, as "NAME" or "NAME:STATUS". */
	private List<String> sent(Runnable job) {
		received.clear();
		job.run();
		// LocalBroadcastManager delivers on the main looper, so without this idle call received
		// would still be empty when it is read below.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (Intent intent : received) {
			// Keeps the text after the last dot: a reply "...broadcast.PLAYLIST_NOT_LOADED" with
			// STATUS "NOT_FOUND" becomes "PLAYLIST_NOT_LOADED:NOT_FOUND".
			String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			String status = intent.getStringExtra(EXTRA + "STATUS");
			names.add(status == null ? name : name + ":" + status);
		}
		return names;
	}

	private static Intent job(String manager, String action, String filename) {
		// No component is set, because the intent goes straight to onHandleIntent; only the action
		// and FILENAME matter.
		Intent intent = new Intent(manager + "action." + action);
		intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	private static List<String> describe(Playlist playlist) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			AudioItem item = playlist.getItem(i);
			// One "uri|artist|title|type" string per item, so two lists are compared by their
			// contents and order rather than by identity.
			items.add(item.uri + "|" + item.artist + "|" + item.title + "|" + item.type);
		}
		return items;
	}

	/** Moves the saved time of a playlist file by the given ms. */
	private void age(String filename, long millis) throws Exception {
		File file = new File(app.getFilesDir(), filename);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// A positive amount makes the file older and a negative one moves it toward the future; 2
		// * 86400000 takes off two days.
		json.put("timestamp", json.getLong("timestamp") - millis);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void loadsFreshStaleMissingAndCancelled() throws Exception {
		Audio549481_PlaylistManager manager = Robolectric.buildService(Audio549481_PlaylistManager.class).create().get();
		// Before any SAVE there is no file, so LOAD answers NOT_LOADED with NOT_FOUND and stores
		// that same status.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), sent(() -> manager.onHandleIntent(job(M481, "LOAD", FILE481))));
		assertEquals(PlaylistManagerStatus.NOT_FOUND, Audio549481_PlaylistManager.readStatus(app));

		// the screen's fixed list, built as Audio549481 builds it, saved
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = "Audio549481/playlist_0";
		// The four resource arrays are read in this order: files, titles, descriptions, types.
		Playlist list = builder.addTracks(app, R.array.Audio549481_track_files, R.array.Audio549481_track_titles,
				R.array.Audio549481_track_descriptions, R.array.Audio549481_track_types).build();
		list.setCurrentIndex(1);
		// SAVE writes whatever the static current playlist is, so that playlist has to be set
		// before the intent is handled.
		Audio549481_PlaylistManager.setCurrentPlaylist(list);
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), sent(() -> manager.onHandleIntent(job(M481, "SAVE", FILE481))));
		assertEquals(PlaylistManagerStatus.SAVED, Audio549481_PlaylistManager.readStatus(app));

		// fresh within the default day
		Audio549481_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), sent(() -> manager.onHandleIntent(job(M481, "LOAD", FILE481))));
		// The reply names the loaded list by the builder's name.
		assertEquals("Audio549481/playlist_0", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertTrue(list.matches(Audio549481_PlaylistManager.getCurrentPlaylist()));
		assertEquals(PlaylistManagerStatus.FRESH, Audio549481_PlaylistManager.readStatus(app));

		// two days old: stale for the default day, loaded by the any-age intent
		age(FILE481, 2 * 86400000L);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), sent(() -> manager.onHandleIntent(job(M481, "LOAD", FILE481))));
		Intent anyAge = Audio549481_PlaylistManager.createLoadIntent(app, FILE481);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), sent(() -> manager.onHandleIntent(anyAge)));
		// saved in the future: stale too
		age(FILE481, -4 * 86400000L);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), sent(() -> manager.onHandleIntent(job(M481, "LOAD", FILE481))));

		// a CANCEL handled ahead of the queue turns the next load into CANCELLED_LOADING
		manager.onStartCommand(new Intent(M481 + "action.CANCEL"), 0, 1);
		assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), sent(() -> manager.onHandleIntent(job(M481, "LOAD", FILE481))));
		// After the cancelled load, isLoading reports false.
		assertFalse(Audio549481_PlaylistManager.isLoading(app));
	}

	@Test
	public void expandsTheM3uEntryAndSavesAfter() {
		Audio549704_PlaylistManager manager = Robolectric.buildService(Audio549704_PlaylistManager.class).create().get();
		// the template Audio549704.expandPlaylist hands over before sending EXPAND
		Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
		template.name = "Audio549704/playlist_1";
		// An AUTOMATIC template with no items and a target activity, to be filled by EXPAND from
		// the four arrays below.
		template.expandMode = Playlist.ExpandMode.AUTOMATIC;
		template.activityClassName = "com.miritix.abba.Audio549704";
		Audio549704_PlaylistManager.setCurrentPlaylist(template.build());
		Intent expand = job(M704, "EXPAND", FILE704);
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio549704_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio549704_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio549704_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio549704_track_types);
		// With SAVE_AFTER_EXPANDING, one intent sends two replies in order: EXPANDED, then SAVED.
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent(() -> manager.onHandleIntent(expand)));
		assertEquals("Audio549704/playlist_1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistManagerStatus.SAVED, Audio549704_PlaylistManager.readStatus(app));

		// Two local asset files followed by a remote file and a live stream, both served over
		// HTTP.
		List<String> expanded = Arrays.asList("tone1.ogg|Abba Tones|Low Tone|FILE", "tone2.ogg|Abba Tones|High Tone|FILE",
				"http://localhost:8765/files/tone3.ogg|Local Radio|Remote Tone|FILE",
				"http://localhost:8765/live|Local Radio|Live|LIVE");
		Playlist playlist = Audio549704_PlaylistManager.getCurrentPlaylist();
		assertEquals(expanded, describe(playlist));
		assertTrue(playlist.getItem(2).isRemote() && playlist.getItem(3).type.isLiveStream());
		// the player's notification opens the screen the template names
		assertEquals("com.miritix.abba.Audio549704", playlist.activityClassName);

		// the saved file loads back as the same playlist
		Audio549704_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), sent(() -> manager.onHandleIntent(job(M704, "LOAD", FILE704))));
		assertEquals(expanded, describe(Audio549704_PlaylistManager.getCurrentPlaylist()));
		assertTrue(playlist.isSamePlaylist(Audio549704_PlaylistManager.getCurrentPlaylist()));
		assertEquals(PlaylistManagerStatus.FRESH, Audio549704_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandAndSaveErrors() {
		Audio549704_PlaylistManager manager = Robolectric.buildService(Audio549704_PlaylistManager.class).create().get();
		// nothing to expand or save
		assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), sent(() -> manager.onHandleIntent(job(M704, "EXPAND", FILE704))));
		assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), sent(() -> manager.onHandleIntent(job(M704, "SAVE", FILE704))));
		assertEquals(PlaylistManagerStatus.ERROR_SAVING, Audio549704_PlaylistManager.readStatus(app));
		assertFalse(new File(app.getFilesDir(), FILE704).exists());

		// an expansion cancelled before it starts leaves the list as it was, reported once as cancelled
		Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
		template.name = "Audio549704/playlist_1";
		Playlist empty = template.build();
		Audio549704_PlaylistManager.setCurrentPlaylist(empty);
		// A CANCEL before EXPAND is reported once, as CANCELLED_EXPANDING, and the very same empty
		// list stays current.
		manager.onStartCommand(new Intent(M704 + "action.CANCEL"), 0, 1);
		assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), sent(() -> manager.onHandleIntent(job(M704, "EXPAND", FILE704))));
		assertEquals(empty, Audio549704_PlaylistManager.getCurrentPlaylist());
		assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio549704_PlaylistManager.readStatus(app));

		// The other manager behaves the same way for a cancelled EXPAND, and its status is stored
		// under its own name.
		Audio549481_PlaylistManager other = Robolectric.buildService(Audio549481_PlaylistManager.class).create().get();
		Audio549481_PlaylistManager.setCurrentPlaylist(empty);
		other.onStartCommand(new Intent(M481 + "action.CANCEL"), 0, 1);
		assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), sent(() -> other.onHandleIntent(job(M481, "EXPAND", FILE481))));
		assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio549481_PlaylistManager.readStatus(app));
	}
}
