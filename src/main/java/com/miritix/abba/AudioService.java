/*
 * Playback service that owns one MediaPlayer and the current Playlist. Start actions and calls
 * from bound screens lead to playTrack, which resets the player, picks an asset descriptor, a
 * cached file path or the stream URL, and prepares asynchronously; onPrepared starts playback and
 * onCompletion advances the playlist. Every change of state, track, text or position goes out as a
 * local broadcast, and the state is mirrored into the playlist. A PLAY for a playlist not yet held
 * waits until a manager hands it over through the static hooks, which reach the instance through
 * runningService.
 */
package com.miritix.abba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is given with MediaPlayer: asset tracks from the playlist's folder, remote
 * files from their complete cached copy when the audio cache has one (streamed otherwise), and live
 * streams. It is driven by the START / PLAY / PAUSE / STOP / NEXT / PREVIOUS actions and by the
 * bound screens, and reports through local broadcasts. A foreground notification shows while it
 * plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing counts as loaded but not prepared: position and duration read -1, and seekTo only
	 * stores the target.
	 */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PREFIX = "com.miritix.abba.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

	private static final String EXTRA_PREFIX = "com.miritix.abba.extra.";
	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	/**
	 * Read from every start intent that has an action; the last value given goes out with each
	 * STATE_CHANGED broadcast.
	 */
	private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Prefix of the manager's broadcasts; "broadcast.ERROR" is appended to listen for its
	 * failures.
	 */
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

	private static final String BROADCAST_PREFIX = "com.miritix.abba.broadcast.";
	private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/** The cache file the screens select in the audio cache service. */
	private static final String CACHE_FILE_NAME = "audio_cache.dat";
	/**
	 * Created in onCreate on Android 8 and later with low importance, so the notification makes no
	 * sound.
	 */
	private static final String CHANNEL_ID = "audio_playback";
	/**
	 * A fixed id, so each startForeground replaces the previous notification rather than adding
	 * another.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the managers' static hooks; set in onCreate, cleared in onDestroy. */
	private static volatile AudioService runningService;

	/** Where the next prepared track starts, in ms; it is used once and then reset to 0. */
	public int startPosition = 0;

	/**
	 * Tied to the main looper explicitly, so hand-overs posted from a manager's worker thread run
	 * on the main thread, like onStartCommand.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer mediaPlayer;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Set when a track starts preparing and kept after stop, which is why isTrackLoaded also
	 * checks the state.
	 */
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * True when the data source is the URL itself; set in playTrack before preparing.
	 */
	private boolean streaming;
	private int playerType;

	/**
	 * A PLAY for a playlist the service does not hold waits here until that playlist comes back
	 * from its manager: its id, the track to play, and whether the wait is still on (setAutoPlay
	 * false drops it).
	 */
	private boolean autoPlay;
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	/**
	 * Registered only while a wait is on, and unregistered by setAutoPlay(false).
	 */
	private BroadcastReceiver managerErrorReceiver;

	/** A playlist manager hands a (re)loaded playlist to the running service. */
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/** A playlist manager hands an expanded playlist to the running service. */
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	// The managers call from their worker thread; the playlist is taken on the main thread.
	private static void handOver(final Playlist playlist) {
		// Read once into a local, so an onDestroy clearing the field cannot leave a null between
		// the check and the post.
		final AudioService service = runningService;
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// If the service was destroyed before this runs, onDestroy has already cleared
					// autoPlay, so the playlist is ignored.
					service.onPlaylistArrived(playlist);
				}
			});
		}
	}

	private void onPlaylistArrived(Playlist arrived) {
		// Only the playlist being waited for starts playback; any other playlist, or one that
		// arrives with no PLAY waiting, is ignored and the held playlist stays.
		if (autoPlay && pendingPlaylistId != null && pendingPlaylistId.equals(arrived.id)) {
			// The index is saved before setAutoPlay(false) ends the wait, so a second hand-over of
			// the same playlist does nothing.
			int index = pendingTrackIndex;
			setAutoPlay(false);
			setPlaylist(arrived);
			playTrack(index);
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** False drops a PLAY that is waiting for its playlist to be loaded. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
		if (!autoPlay) {
			pendingPlaylistId = null;
			// The receiver exists only if a wait registered it; clearing the field lets the next
			// wait register a fresh one.
			if (managerErrorReceiver != null) {
				broadcastManager.unregisterReceiver(managerErrorReceiver);
				managerErrorReceiver = null;
			}
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Defaults apply when no playlist is held, and setRepeatMode then does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while the current track comes from the network rather than an asset or cached copy. */
	public boolean isStreaming() {
		return streaming;
	}

	/** A track is being prepared, or is playing or paused. */
	public boolean isTrackLoaded() {
		return currentItem != null && state != PlaybackState.Stopped;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	private boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** The position in ms, -1 when no track is prepared. */
	public int getCurrentPosition() {
		// mediaPlayer is only read in Playing or Paused, where a track has been prepared on it.
		return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
	}

	/** The duration in ms, -1 when unknown. */
	public int getDuration() {
		return isPrepared() ? mediaPlayer.getDuration() : -1;
	}

	/** Seeks the prepared track; while a track is still preparing it starts at that position. */
	public void seekTo(int position) {
		if (isPrepared()) {
			mediaPlayer.seekTo(position);
			Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcastManager.sendBroadcast(intent);
		} else {
			// Example: seekTo(30000) while Preparing makes onPrepared seek to 30 s before
			// starting; stop() clears a stored value first.
			startPosition = position;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		// Published only after setup, so the static hooks never reach a half-made service.
		runningService = this;
	}

	@Override
	public void onDestroy() {
		// Cleared first so no new hand-over is posted; setAutoPlay(false) then ends any wait and
		// unregisters its receiver.
		runningService = null;
		setAutoPlay(false);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one without an action, is ignored.
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (ACTION_PLAY.equals(action)) {
				onPlay(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_NEXT.equals(action)) {
				// moveNext decides by the playlist's modes whether a next track exists; when it
				// returns false, the current track carries on.
				if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
					playTrack(playlist.getCurrentIndex());
				}
			} else if (ACTION_PREVIOUS.equals(action)) {
				if (playlist != null && playlist.movePrevious()) {
					playTrack(playlist.getCurrentIndex());
				}
			}
		}
		// NOT_STICKY: if the process is killed, the system does not recreate the service until a
		// new start intent arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX (the playlist's current index without it) of the playlist held, resuming
	 * it when that track is paused. A PLAY naming another playlist sends its load intent and waits
	 * for the manager to hand that playlist over.
	 */
	private void onPlay(Intent intent) {
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Worked out before the branch, so with no playlist held and no TRACK_INDEX, the wait is
		// for track 0.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
		// Example: holding playlist "a" and receiving a PLAY for "b" starts a wait for "b"; a PLAY
		// without a playlist id always targets the held playlist.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			waitForPlaylist(playlistId, index, intent);
		} else if (playlist != null) {
			// isSame gives false for a null item, so a missing or different track means a fresh
			// start.
			boolean sameTrack = AudioItem.isSame(playlist.getItem(index), currentItem);
			if (sameTrack && state == PlaybackState.Paused) {
				mediaPlayer.start();
				setState(PlaybackState.Playing);
			} else if (!sameTrack || state == PlaybackState.Stopped) {
				playTrack(index);
			}
		}
	}

	private void waitForPlaylist(String playlistId, int index, Intent intent) {
		// setAutoPlay(true) keeps any receiver from an earlier wait; only the pending id and index
		// are replaced, so the newest PLAY wins.
		setAutoPlay(true);
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		String title = intent.getStringExtra(EXTRA_TITLE);
		// The title is shown only while nothing is loaded, so a playing track's text is not
		// replaced during the wait.
		if (title != null && !isTrackLoaded()) {
			setNowPlayingText(title);
		}
		// The wait ends when that playlist's manager reports an error instead.
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (managerPrefix != null && managerErrorReceiver == null) {
			managerErrorReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent broadcast) {
					setAutoPlay(false);
				}
			};
			// Any ERROR broadcast with that prefix ends the wait through setAutoPlay(false).
			broadcastManager.registerReceiver(managerErrorReceiver, new IntentFilter(managerPrefix + "broadcast.ERROR"));
		}
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (loadIntent != null) {
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// A cancelled intent cannot bring the playlist, so the wait is dropped at once.
				setAutoPlay(false);
			}
		}
	}

	/** Makes the index current and prepares its track; it starts playing once prepared. */
	private void playTrack(int index) {
		// An invalid index, or no playlist, leaves the player and the state untouched.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// The player is made once and reused; reset returns it to idle so a new data source can be
		// set.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
		} else {
			mediaPlayer.reset();
		}
		currentItem = item;
		// A track without a title shows its uri instead.
		setNowPlayingText(item.title.length() > 0 ? item.title : item.uri);
		// TRACK_CHANGED goes out before the data source is set, so screens hear of the track even
		// when preparing it then fails.
		Intent trackChanged = broadcast(BROADCAST_TRACK_CHANGED);
		trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
		broadcastManager.sendBroadcast(trackChanged);
		try {
			if (item.isAsset()) {
				// Asset uris are relative to the playlist's folder: folder "music" with uri
				// "a.mp3" opens "music/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The player no longer needs the descriptor once setDataSource returns, so it is
				// closed here.
				fd.close();
				streaming = false;
			} else {
				// Live streams never use the cache; a remote file plays from its cached copy when
				// a complete one is present, and streams otherwise.
				String cachedPath = item.type.isLiveStream() ? null : getCachedPath(item.uri);
				streaming = cachedPath == null;
				mediaPlayer.setDataSource(streaming ? item.uri : cachedPath);
			}
			setState(PlaybackState.Preparing);
			// Asynchronous, so network sources do not block the main thread; onPrepared or onError
			// follows.
			mediaPlayer.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			// IOException also covers openFd failing for a missing asset; the player is reset and
			// an ERROR broadcast names the uri.
			fail(item.uri);
		}
	}

	/** The path of the track's complete copy in the audio cache, or null when it has none. */
	private static String getCachedPath(String uri) {
		// Looks only in the map registered under CACHE_FILE_NAME; while that map is not loaded,
		// every remote track streams.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
		if (cacheMap != null && cacheMap.isCached(uri)) {
			String path = cacheMap.getPath(uri);
			// The file is checked as well, since an entry marked complete may no longer have its
			// file.
			if (path != null && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		if (startPosition > 0) {
			player.seekTo(startPosition);
		}
		// Reset after use, so a start position never carries over to the following track.
		startPosition = 0;
		player.start();
		setState(PlaybackState.Playing);
	}

	/** At a track's end the playlist moves on by its repeat and shuffle modes, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer player) {
		if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.TRACK_END)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			// stop() also calls stopSelf, so a finished list ends the started service while bound
			// screens keep it alive.
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		fail(currentItem != null ? currentItem.uri : "");
		// Returning true marks the error as handled, so onCompletion is not called as well.
		return true;
	}

	private void fail(String uri) {
		// After an error the player must be reset to idle before it can take the next data source.
		mediaPlayer.reset();
		setState(PlaybackState.Stopped);
		Intent intent = broadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, uri));
		broadcastManager.sendBroadcast(intent);
	}

	private void pause() {
		// PAUSE outside Playing does nothing, including while a track is Preparing.
		if (state == PlaybackState.Playing) {
			mediaPlayer.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		// reset is skipped when already Stopped; stop still clears the start position, drops any
		// wait and stops the service.
		if (mediaPlayer != null && state != PlaybackState.Stopped) {
			mediaPlayer.reset();
		}
		startPosition = 0;
		setAutoPlay(false);
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcastManager.sendBroadcast(intent);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The state is mirrored into the playlist on every change.
			playlist.state = newState;
		}
		// Playing goes foreground with a fresh notification; Paused and Stopped remove it, and
		// Preparing leaves it as it is.
		if (newState == PlaybackState.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		} else if (newState != PlaybackState.Preparing) {
			stopForeground(true);
		}
		Intent intent = broadcast(BROADCAST_STATE_CHANGED);
		// The state is sent as its enum name, for example "Paused".
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
	}

	/** The now-playing notification; a tap opens the playlist's screen. */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOngoing(true);
		// A playlist without an activity class name gives a notification that opens nothing when
		// tapped.
		if (playlist != null && playlist.activityClassName != null) {
			Intent open = new Intent().setClassName(this, playlist.activityClassName);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	private static Intent broadcast(String action) {
		Intent intent = new Intent(action);
		// Every broadcast carries CATEGORY_DEFAULT, so receivers that filter on that category
		// still match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
