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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String EXTRA = "com.miritix.abba.extra.";

	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	private MediaPlayer player;
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private LocalRadioServer radio;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// An asset is told apart by its offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String name : new String[] {"tone1.ogg", "tone2.ogg"}) {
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
		if (radio != null) {
			radio.stop();
		}
	}

	private DataSource assetSource(String name) throws Exception {
		AssetFileDescriptor fd = app.getAssets().openFd("audio/" + name);
		fd.close();
		return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	}

	private static IntentFilter filter(String... actions) {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction("com.miritix.abba.broadcast." + action);
		}
		return filter;
	}

	private static Playlist playlist(String id, String... uris) {
		Playlist playlist = new Playlist();
		playlist.id = id;
		playlist.activityClassName = "com.miritix.abba.Audio549481";
		for (String uri : uris) {
			playlist.items.add(new AudioItem(uri, "Title " + uri, "", uri.endsWith("live") ? AudioItem.Type.LIVE : AudioItem.Type.FILE));
		}
		return playlist;
	}

	private void send(String action, Integer trackIndex) {
		Intent intent = new Intent("com.miritix.abba.audio.action." + action, null, app, AudioService.class);
		if (trackIndex != null) {
			intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex.intValue());
		}
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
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
		Playlist playlist = playlist("Audio549481/playlist_0", "tone1.ogg", "tone2.ogg");
		playlist.folder = "audio";
		service.setPlaylist(playlist);
		service.setAutoPlay(false);
		assertTrue(service.isStopped());
		assertFalse(service.isTrackLoaded());
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(-1, service.getDuration());

		send("PLAY", 0);
		assertEquals(List.of("Preparing", "Playing"), states());
		assertTrue(service.isPlaying());
		assertTrue(service.isTrackLoaded());
		assertFalse(service.isStreaming());
		assertEquals(assetSource("tone1.ogg"), shadowOf(player).getDataSource());
		assertEquals("tone1.ogg", playing());
		assertEquals("Title tone1.ogg", service.getNowPlayingText());
		assertEquals("Title tone1.ogg", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
		assertNotNull(last("TRACK_CHANGED"));
		assertEquals(4000, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, playlist.state);
		// While playing a foreground notification opens the playlist's screen.
		assertEquals("com.miritix.abba.Audio549481", shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
				.getSavedIntent().getComponent().getClassName());

		send("PAUSE", null);
		assertTrue(service.isPaused());
		assertTrue(shadowOf(service).isForegroundStopped());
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
		assertTrue(service.isPlaying());
		assertEquals(0, service.getCurrentPosition());
		send("PREVIOUS", null);
		assertEquals("tone1.ogg", playing());
		assertEquals(0, playlist.getCurrentIndex());

		send("STOP", null);
		assertTrue(service.isStopped());
		assertFalse(service.isTrackLoaded());
		assertEquals(-1, service.getCurrentPosition());
		assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
	}

	@Test
	public void trackEndsAdvanceByTheRepeatAndShuffleModes() {
		Playlist playlist = playlist("p", "tone1.ogg", "tone2.ogg");
		service.setPlaylist(playlist);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 0);
		shadowOf(player).invokeCompletionListener();
		idle();
		assertEquals("tone1.ogg", playing());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		shadowOf(player).invokeCompletionListener();
		idle();
		assertEquals("tone2.ogg", playing());
		shadowOf(player).invokeCompletionListener();
		idle();
		assertEquals("tone1.ogg", playing());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
		shadowOf(player).invokeCompletionListener();
		idle();
		assertEquals("tone2.ogg", playing());
		shadowOf(player).invokeCompletionListener();
		idle();
		assertTrue(service.isStopped());
	}

	@Test
	public void streamsARemoteFileAndPlaysItsCachedCopy() throws Exception {
		radio = LocalRadioServer.start();
		String remote = radio.url("/files/tone3.ogg");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), new ShadowMediaPlayer.MediaInfo(3000, 10));
		service.setPlaylist(playlist("mix", remote, radio.url("/live")));
		send("PLAY", 0);
		assertTrue(service.isStreaming());
		assertEquals(DataSource.toDataSource(remote), shadowOf(player).getDataSource());
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());
		// A position asked for while the track prepares is where it starts.
		service.seekTo(1000);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
		assertTrue(service.isPlaying());
		assertEquals(1000, service.getCurrentPosition());
		assertEquals(3000, service.getDuration());

		// A live stream with no media the player knows ends in an error broadcast.
		send("NEXT", null);
		assertTrue(service.isStopped());
		assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("/live"));
	}

	@Test
	public void playOfAPlaylistItDoesNotHoldLoadsItAndPlaysOnceItArrives() {
		service.setPlaylist(playlist("other", "tone1.ogg"));
		Intent load = new Intent("load", null, app, AudioService.class);
		Intent play = new Intent("com.miritix.abba.audio.action.PLAY", null, app, AudioService.class);
		play.putExtra(EXTRA + "TRACK_INDEX", 1);
		play.putExtra(EXTRA + "PLAYER_TYPE", 0);
		play.putExtra(EXTRA + "PLAYLIST_ID", "Audio549481/playlist_0");
		play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", "com.miritix.abba.Audio549481.PlaylistManager.");
		play.putExtra(EXTRA + "TITLE", "Tone 2");
		play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		controller.withIntent(play).startCommand(0, 1);
		idle();
		assertEquals("load", shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());
		assertEquals("Tone 2", service.getNowPlayingText());

		AudioService.onPlaylistLoaded(playlist("another", "tone1.ogg", "tone2.ogg"));
		idle();
		assertTrue(service.isStopped());
		Playlist loaded = playlist("Audio549481/playlist_0", "tone1.ogg", "tone2.ogg");
		AudioService.onPlaylistLoaded(loaded);
		idle();
		assertTrue(service.getPlaylist() == loaded);
		assertEquals("tone2.ogg", playing());
		assertTrue(service.isPlaying());
	}
}
