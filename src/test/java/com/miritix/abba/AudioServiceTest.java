/*
 * Robolectric tests for AudioService playback: play, pause, seek, next and previous, repeat and
 * shuffle, streaming against cached copies, and waiting for a playlist to load. ShadowMediaPlayer
 * plays no audio; it reports the duration and preparation delay registered for each data source,
 * and a create listener keeps the newest player so tests can read its data source or fire its
 * completion. Commands go through the service controller's startCommand followed by a main-looper
 * idle. Broadcasts are recorded so that state changes, position and errors can be checked in
 * order.
 */
package com.miritix.abba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of every extra key the service reads and writes.
	 */
	private static final String EXTRA = "com.miritix.abba.extra.";

	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	/**
	 * Replaced each time the service creates a MediaPlayer, so it always refers to the player of
	 * the current track.
	 */
	private MediaPlayer player;
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private LocalRadioServer radio;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// An asset is told apart by its offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String name : new String[] {"tone1.ogg", "tone2.ogg"}) {
			// MediaInfo(duration, preparationDelay): each asset lasts 4000 ms and prepares at
			// once.
			ShadowMediaPlayer.addMediaInfo(assetSource(name), new ShadowMediaPlayer.MediaInfo(4000, 0));
		}
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"));
		controller = Robolectric.buildService(AudioService.class).create();
		// The screens reach the service through the binder it returns.
		service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(
				new Intent("com.miritix.abba.audio.action.START"))).serviceReference.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		// The streaming test registers a cache map under this name; dropping it stops a cached
		// copy from leaking into later tests.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		if (radio != null) {
			radio.stop();
		}
	}

	private DataSource assetSource(String name) throws Exception {
		// Closing at once is harmless here, because the transform keys the source by start offset
		// alone, so the key equals what the service's player gets for the same asset.
		AssetFileDescriptor fd = app.getAssets().openFd("audio/" + name);
		fd.close();
		return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	}

	private static IntentFilter filter(String... actions) {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			// Playback broadcasts use this prefix, which differs from the audio cache's.
			filter.addAction("com.miritix.abba.broadcast." + action);
		}
		return filter;
	}

	/** The list Audio549481 builds from its arrays. */
	private Playlist tones() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = "Audio549481/playlist_0";
		builder.activityClassName = "com.miritix.abba.Audio549481";
		return builder.addTracks(app, R.array.Audio549481_track_files, R.array.Audio549481_track_titles,
				R.array.Audio549481_track_descriptions, R.array.Audio549481_track_types).build();
	}

	/** Audio549704's list as its manager expands it: the two tones, a remote file, a live stream. */
	private Playlist mix() {
		tones();
		Resources res = app.getResources();
		return new Playlist.PlaylistBuilder("Audio549704/playlist_0", "Audio549704/playlist_0").addTracks(
				res.getStringArray(R.array.Audio549704_track_files), res.getStringArray(R.array.Audio549704_track_titles),
				res.getStringArray(R.array.Audio549704_track_descriptions), res.getStringArray(R.array.Audio549704_track_types)).build();
	}

	private void send(String action, Integer trackIndex) {
		Intent intent = new Intent("com.miritix.abba.audio.action." + action, null, app, AudioService.class);
		if (trackIndex != null) {
			intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex.intValue());
		}
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		// Runs onStartCommand with startId 1; the idle then delivers preparation callbacks and
		// broadcasts before the checks.
		controller.withIntent(intent).startCommand(0, 1);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATE_CHANGED")) {
				states.add(intent.getStringExtra(EXTRA + "STATE"));
			}
		}
		return states;
	}

	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith(action)) {
				found = intent;
			}
		}
		return found;
	}

	private String playing() {
		return service.getCurrentItem().uri;
	}

	@Test
	public void playsPausesSeeksAndStepsThroughTheListItIsGiven() throws Exception {
		Playlist playlist = tones();
		service.setPlaylist(playlist);
		service.startPosition = 0;
		service.setAutoPlay(false);
		assertTrue(service.isStopped());
		assertFalse(service.isTrackLoaded());
		// With no track loaded, both position and duration report -1.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(-1, service.getDuration());

		send("PLAY", 0);
		// Preparing is followed at once by Playing because the assets' preparation delay is 0.
		assertEquals(List.of("Preparing", "Playing"), states());
		assertTrue(service.isPlaying());
		assertTrue(service.isTrackLoaded());
		assertFalse(service.isStreaming());
		assertEquals(assetSource("tone1.ogg"), shadowOf(player).getDataSource());
		assertEquals("tone1.ogg", playing());
		assertEquals("Low Tone", service.getNowPlayingText());
		assertEquals("Low Tone", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
		assertNotNull(last("TRACK_CHANGED"));
		assertEquals(4000, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, playlist.state);
		// While playing a foreground notification opens the playlist's screen.
		assertEquals("com.miritix.abba.Audio549481", shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
				.getSavedIntent().getComponent().getClassName());

		send("PAUSE", null);
		assertTrue(service.isPaused());
		assertTrue(shadowOf(service).isForegroundStopped());
		// A seek while paused is broadcast with its position and kept when PLAY resumes the same
		// track.
		service.seekTo(1500);
		idle();
		assertEquals(1500, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
		assertEquals(1500, service.getCurrentPosition());
		// PLAY of the paused track resumes it where it was.
		send("PLAY", 0);
		assertTrue(service.isPlaying());
		assertEquals(1500, service.getCurrentPosition());
		assertEquals("tone1.ogg", playing());

		send("NEXT", null);
		assertEquals("tone2.ogg", playing());
		assertEquals(assetSource("tone2.ogg"), shadowOf(player).getDataSource());
		assertEquals(1, playlist.getCurrentIndex());
		// A new track starts at position 0.
		assertEquals(0, service.getCurrentPosition());
		// NEXT on the last track stays on it.
		send("NEXT", null);
		assertEquals("tone2.ogg", playing());
		send("PREVIOUS", null);
		assertEquals("tone1.ogg", playing());
		assertTrue(service.isPlaying());

		send("STOP", null);
		assertTrue(service.isStopped());
		assertFalse(service.isTrackLoaded());
		assertEquals(-1, service.getCurrentPosition());
		assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
	}

	private void endTrack() {
		// Fires the completion listener as if the track had played to its end.
		shadowOf(player).invokeCompletionListener();
		idle();
	}

	@Test
	public void trackEndsAdvanceByTheRepeatAndShuffleModes() {
		Playlist playlist = mix();
		// Items 2 and 3 of mix() are the remote file and the live stream; they get 3000 ms
		// durations so they can be played here.
		for (int i = 2; i < 4; i++) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItemUri(i)), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
		service.setPlaylist(playlist);
		// ONE_TRACK replays the same track at its end: track 1 stays tone2.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 1);
		endTrack();
		assertEquals("tone2.ogg", playing());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// ALL_TRACKS wraps from the last index, 3, to index 0.
		send("PLAY", 3);
		endTrack();
		assertEquals("tone1.ogg", playing());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat OFF, index 1 advances to 2, and the end of index 3 stops playback.
		send("PLAY", 1);
		endTrack();
		assertEquals(2, playlist.getCurrentIndex());
		send("PLAY", 3);
		endTrack();
		assertTrue(service.isStopped());

		// Shuffled, track ends follow the playlist's play order: every track once, then a stop.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		Set<String> played = new HashSet<String>();
		send("PLAY", 3);
		// At most four ends; each playing track must be new, so four distinct tracks followed by a
		// stop proves every track played exactly once.
		for (int i = 0; i < 4 && !service.isStopped(); i++) {
			assertTrue(played.add(playing()));
			endTrack();
		}
		assertEquals(4, played.size());
		assertTrue(service.isStopped());
	}

	@Test
	public void streamsARemoteFileAndPlaysItsCachedCopy() throws Exception {
		radio = LocalRadioServer.start();
		String remote = radio.url("/files/tone3.ogg");
		// A 10 ms preparation delay keeps the track Preparing until the looper is advanced by 10
		// ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), new ShadowMediaPlayer.MediaInfo(3000, 10));
		service.setPlaylist(mix());
		send("PLAY", 2);
		assertEquals(remote, playing());
		assertTrue(service.isStreaming());
		assertEquals(DataSource.toDataSource(remote), shadowOf(player).getDataSource());
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());
		// A position asked for while the track prepares is where it starts.
		service.seekTo(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertTrue(service.isPlaying());
		assertEquals(1000, service.getCurrentPosition());
		assertEquals(3000, service.getDuration());

		// Once the audio cache holds a complete copy, that file plays instead.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		File copy = new File(cache.createPath(remote));
		copy.getParentFile().mkdirs();
		try (InputStream in = new URL(remote).openStream()) {
			Files.copy(in, copy.toPath());
		}
		cache.setPath(remote, copy.getPath());
		cache.setCached(remote, true);
		AudioCacheService.registerCacheMap("audio_cache.dat", cache);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// STOP before PLAY makes the service open the track again, so it looks at the cache anew.
		send("STOP", null);
		send("PLAY", 2);
		assertFalse(service.isStreaming());
		assertEquals(DataSource.toDataSource(copy.getPath()), shadowOf(player).getDataSource());
		assertTrue(service.isPlaying());

		// The live stream is never read from the cache, and one the player cannot open is an error.
		cache.setCached(radio.url("/live"), true);
		send("NEXT", null);
		assertTrue(service.isStreaming());
		assertTrue(service.isStopped());
		assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("/live"));
	}

	@Test
	public void playOfAPlaylistItDoesNotHoldLoadsItAndPlaysOnceItArrives() throws Exception {
		new Playlist.PlaylistStore(tones()).write(app, "Audio549481_playlist.json");
		service.setPlaylist(mix());
		// The intent a screen wraps in the PendingIntent the audio cache sends after a download.
		Intent play = new Intent("com.miritix.abba.audio.action.PLAY", null, app, AudioService.class);
		play.putExtra(EXTRA + "TRACK_INDEX", 1);
		play.putExtra(EXTRA + "PLAYER_TYPE", 0);
		// The id differs from the playlist the service holds, so instead of playing, the service
		// shows TITLE and sends the load intent, then waits.
		play.putExtra(EXTRA + "PLAYLIST_ID", "Audio549481/playlist_0");
		play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio549481_PlaylistManager.getActionPrefix());
		play.putExtra(EXTRA + "TITLE", "High Tone");
		Intent load = Audio549481_PlaylistManager.createLoadIntent(app, "Audio549481_playlist.json");
		play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.nextId(), load, PendingIntent.FLAG_IMMUTABLE));
		controller.withIntent(play).startCommand(0, 1);
		idle();
		assertTrue(service.isStopped());
		assertEquals("High Tone", service.getNowPlayingText());
		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals(load.getComponent(), sent.getComponent());

		// Another playlist coming back changes nothing; this one's load plays the track.
		AudioService.onPlaylistExpanded(mix());
		idle();
		assertTrue(service.isStopped());
		// Running the manager's handler on the sent load intent delivers the awaited playlist,
		// which then plays index 1.
		Robolectric.buildService(Audio549481_PlaylistManager.class).create().get().onHandleIntent(sent);
		idle();
		assertEquals("Audio549481/playlist_0", service.getPlaylist().id);
		assertEquals("tone2.ogg", playing());
		assertTrue(service.isPlaying());

		// An error from that playlist's manager ends the wait.
		controller.withIntent(play.putExtra(EXTRA + "PLAYLIST_ID", "gone")).startCommand(0, 2);
		// The manager's ERROR broadcast ends the wait, so the late "gone" playlist that follows is
		// not taken up.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio549481_PlaylistManager.getActionPrefix() + "broadcast.ERROR"));
		idle();
		AudioService.onPlaylistLoaded(new Playlist.PlaylistBuilder("gone", "gone").build());
		idle();
		assertEquals("Audio549481/playlist_0", service.getPlaylist().id);
	}
}
