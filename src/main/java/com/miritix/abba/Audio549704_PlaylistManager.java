/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a stored playlist through
 * Playlist.PlaylistStore and can reject it as stale. An expand rebuilds the current playlist with
 * tracks from four string-array resources through Playlist.PlaylistBuilder and can then save it.
 * The loaded or expanded playlist is kept in a static field so later requests, such as a save, can
 * use it. Each status change is also written to shared preferences so the static query methods can
 * report progress, while a cancel is handled on the main thread in onStartCommand by setting
 * volatile state the worker checks.
 */
package com.miritix.abba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests are queued by IntentService and handled strictly in arrival order, so a save sent after
 * a load sees the playlist that load stored.
 */
public class Audio549704_PlaylistManager extends IntentService
{
	public static final String PACKAGE_NAME = "com.miritix.abba";
	public static final String PLAYLIST_MANAGER_NAME = "PlaylistManager";
	/**
	 * Evaluates to "com.miritix.abba.Audio549704.PlaylistManager.", the prefix shared by every
	 * action and broadcast name below.
	 */
	public static final String INTENT_PREFIX = PACKAGE_NAME + "." + "Audio549704" + "." + PLAYLIST_MANAGER_NAME + ".";
	public static final String ACTION_PREFIX = INTENT_PREFIX + "action.";
	public static final String BROADCAST_PREFIX = INTENT_PREFIX + "broadcast.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	/**
	 * Evaluates to "com.miritix.abba.PlaylistManager.extra.", so extra keys use a different prefix
	 * from actions and broadcasts.
	 */
	public static final String EXTRA_PREFIX = PACKAGE_NAME + "." + PLAYLIST_MANAGER_NAME + ".extra.";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final long MILLISECS_PER_HOUR = 60 * 60 * 1000;
	/**
	 * 24 × 3,600,000 = 86,400,000 ms, used as the load age limit when a load intent carries no
	 * max-age extra.
	 */
	private static final long MILLISECS_PER_DAY = 24 * MILLISECS_PER_HOUR;

	/**
	 * Assigned in onCreate, which runs before any intent is handled; broadcasts go only to
	 * receivers registered in this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives each service instance, which IntentService destroys once its
	 * queue is empty; it persists only as long as the process does.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are written on the main thread by onStartCommand and onDestroy but read on the
	 * worker thread, so volatile makes those writes visible there.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore fileStore;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio549704_PlaylistManager()
	{
		super("Audio549704_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so the stored playlist is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio549704_PlaylistManager.ACTION_LOAD, null, context, Audio549704_PlaylistManager.class);
		intent.putExtra(Audio549704_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio549704_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null whenever the playlist is not accepted; if the store reports cancelled or
	 * failed, the status is left as LOADING and the caller decides what to broadcast. The store is
	 * kept in a field so a cancel can reach it mid-read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		fileStore = new Playlist.PlaylistStore();
		if (fileStore != null)
		{
			try
			{
				// Taken before the read so the age is measured from when the request started, not
				// from after a slow read.
				long now = System.currentTimeMillis();
				fileStore.read(this, filename);
				if (!fileStore.isCancelled() && !fileStore.hasFailed())
				{
					long ageMillisecs = now - fileStore.timestamp;
					// Example: with the default limit of 86,400,000 ms and a timestamp 90,000,000
					// ms ago, the age exceeds the limit and the file is marked STALE. A timestamp
					// in the future gives a negative age and is also treated as stale.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistManagerStatus.STALE);
					}
					else
					{
						result = fileStore.toPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);

						// AudioService is told about the playlist before the loaded broadcast is
						// sent.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Works from any component without the service running, because it reads the status that
	 * setStatus persisted; it returns UNKNOWN if no status has ever been stored.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context)
	{
		PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.miritix.abba.Audio549704.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains("STATUS"))
			{
				// The stored string is always an enum constant name written by putStatus, so
				// valueOf can map it back.
				result = PlaylistManagerStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getActionPrefix()
	{
		return INTENT_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio549704_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and falls through to the
	 * ERROR_SAVING path, as does an IOException from the write; only a completed write broadcasts
	 * success.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistManagerStatus.SAVING);
			fileStore = new Playlist.PlaylistStore(playlist);
			if (fileStore == null)
			{
				return;
			}
			try
			{
				fileStore.write(this, filename);
				setStatus(PlaylistManagerStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates both the in-memory copy used for broadcast extras and the persisted copy read by
	 * readStatus.
	 */
	private void setStatus(PlaylistManagerStatus newStatus)
	{
		status = newStatus;
		putStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio549704_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistManagerStatus value)
	{
		SharedPreferences sharedPrefs = getSharedPreferences("com.miritix.abba.Audio549704.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null)
			{
				sharedPrefsEditor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call from another component right
				// afterwards sees the new value.
				sharedPrefsEditor.commit();
			}
		}
	}

	/**
	 * The broadcast always carries the current status name, which tells receivers which operation
	 * failed or was cancelled; filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio549704_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(Audio549704_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(Audio549704_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio549704_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus status = readStatus(context);
		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus status = readStatus(context);
		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the store is not marked cancelled, so a write under way is not
		// interrupted by the service being destroyed.
		if (status != PlaylistManagerStatus.SAVING && fileStore != null)
		{
			if (fileStore.isReading() || fileStore.isWriting())
			{
				fileStore.state = Playlist.PlaylistStore.State.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, so long reads, builds and writes here do not block the main
	 * thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio549704_PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistManagerStatus.LOADING);
				String filename = intent.getStringExtra(Audio549704_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMillisecs = MILLISECS_PER_DAY;
				// An intent without the extra gets the one-day limit; createLoadIntent instead
				// passes 0, which disables the limit.
				maxAgeMillisecs = intent.getLongExtra(Audio549704_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The cancelled flag and store state may be set from the main thread while the
					// read was running, so they are checked after it returns.
					if (cancelled ||
							(fileStore != null && fileStore.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent so a receiver calling
							// getCurrentPlaylist gets this playlist.
							Audio549704_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(Audio549704_PlaylistManager.EXTRA_FILENAME, filename);
							broadcast.putExtra(Audio549704_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// Covers stale, missing, unreadable and failed reads; the status extra
						// tells them apart and is still LOADING when the store reported cancelled
						// or failed.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(Audio549704_PlaylistManager.EXTRA_STATUS, status.name());
						broadcast.putExtra(Audio549704_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (Audio549704_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Expansion works on the playlist from an earlier load or expand, so a load must
				// have completed first.
				Playlist playlist = Audio549704_PlaylistManager.currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = playlist.id;
					// Missing resource ids default to 0.
					int filesResId = intent.getIntExtra(Audio549704_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio549704_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio549704_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio549704_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio549704_PlaylistManager.EXTRA_FILENAME);
					// A null filename still reads the save flag, and that save then fails with
					// ERROR_SAVING; only an empty filename disables saving.
					boolean doSaveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(Audio549704_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) : false ;
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// create expander from the playlist's id and name
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null)
							{
								String fileNames[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypeStrings[] = resources.getStringArray(trackTypesResId);
								// apply playlist options
								expander.source = playlist.source;
								expander.language = playlist.language;
								expander.category = playlist.category;
								expander.version = playlist.version;
								expander.activityClassName = playlist.activityClassName;
								// The expander copies the source playlist's id, name and options,
								// so the expanded playlist keeps the same id.
								expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					if (status == PlaylistManagerStatus.CANCELLED_EXPANDING)
					{
						// a cancel before the build was reported above
					}
					else if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistManagerStatus.EXPANDED);

						// AudioService gets the expanded playlist before it replaces the current
						// one and before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio549704_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra(Audio549704_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Saving happens after the expanded broadcast, so receivers see EXPANDED
						// before any SAVED or error broadcast.
						if(doSaveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (Audio549704_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// The save uses the current static playlist, so it stores whatever the most recent
				// load or expand produced.
				setStatus(PlaylistManagerStatus.SAVING);
				savePlaylist(Audio549704_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(Audio549704_PlaylistManager.EXTRA_FILENAME));
			}
			else if (Audio549704_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as each start request arrives, before the intent is
		// queued, so a cancel takes effect while earlier work is still running.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio549704_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (fileStore != null)
				{
					fileStore.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels a pending or running
				// expander.
				stopSelf();
			}
		}
		// The superclass queues every intent, including the cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
