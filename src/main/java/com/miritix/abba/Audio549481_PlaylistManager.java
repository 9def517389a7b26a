/*
 * Callers drive the service with explicit intents built from the action and extra constants below.
 * onStartCommand intercepts a CANCEL on the main thread and flags the store and builder that the
 * worker thread may be using at that moment. onHandleIntent then runs one queued action at a time.
 * A load puts its result in the static currentPlaylist, which expand and save then read, so they
 * only produce a playlist after a successful load or a setCurrentPlaylist call. Each step goes
 * through setStatus, which writes the volatile field used in broadcasts and the preference that
 * the static isLoading-style helpers read.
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

/*
 * Service that loads, expands and saves playlists on its worker thread (onHandleIntent) and announces
 * the results with local broadcasts. The last status is kept in shared preferences so it can be queried.
 */
public class Audio549481_PlaylistManager extends IntentService {
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio549481_PlaylistManager() {
		super("Audio549481_PlaylistManager"); //$NON-NLS-1$
	}

	////////////////////////////////////////////////
	//////// Constants for Intent receipt //////////
	////////////////////////////////////////////////

	private static final String ACTION_PREFIX = "com.miritix.abba.Audio549481.PlaylistManager."; //$NON-NLS-1$
	/**
	 * Extra keys use a shorter prefix than actions (no Audio549481 segment), so senders must use
	 * these exact keys.
	 */
	private static final String EXTRA_PREFIX = "com.miritix.abba.PlaylistManager."; //$NON-NLS-1$
	// Action constants to be received by PlaylistManager intents.
	private static final String	ACTION_CANCEL_PROCESSING_PLAYLIST	=									ACTION_PREFIX
																			+ "action.CANCEL"; //$NON-NLS-1$
	/**
	 * onHandleIntent matches these with equals, so an intent's action must be exactly one of these
	 * strings to be handled.
	 */
	private static final String	ACTION_EXPAND_PLAYLIST	= ACTION_PREFIX + "action.EXPAND";							//$NON-NLS-1$
	private static final String	ACTION_LOAD_PLAYLIST	= ACTION_PREFIX + "action.LOAD";								//$NON-NLS-1$
	private static final String	ACTION_SAVE_PLAYLIST	= ACTION_PREFIX + "action.SAVE";								//$NON-NLS-1$
	// Extras to be received by PlaylistManager intents.
	private static final String	EXTRA_FILENAME =									EXTRA_PREFIX
																			+ "extra.FILENAME";			//$NON-NLS-1$
	/**
	 * These four resource ids name string arrays read in the expand action; each defaults to 0
	 * when the extra is missing and is passed as is to getStringArray.
	 */
	private static final String	EXTRA_FILES_RES_ID =												EXTRA_PREFIX
																			+ "extra.FILES_RES_ID";		//$NON-NLS-1$
	private static final String	EXTRA_TITLES_RES_ID =															EXTRA_PREFIX
																			+ "extra.TITLES_RES_ID";										//$NON-NLS-1$
	private static final String	EXTRA_DESCRIPTIONS_RES_ID =																			EXTRA_PREFIX
																			+ "extra.DESCRIPTIONS_RES_ID";				//$NON-NLS-1$
	private static final String	EXTRA_TRACK_TYPES_RES_ID = 																				EXTRA_PREFIX
																			+ "extra.TRACK_TYPES_RES_ID";					//$NON-NLS-1$
	/**
	 * Only read when the filename extra is not the empty string.
	 */
	private static final String	EXTRA_SAVE_AFTER_EXPANDING =																	EXTRA_PREFIX
																			+ "extra.SAVE_AFTER_EXPANDING";				//$NON-NLS-1$
	/**
	 * A load intent without this extra gets a one day limit in onHandleIntent; createLoadIntent
	 * sets 0, which turns the age check off.
	 */
	private static final String	EXTRA_MAX_AGE_MILLISECS =																				EXTRA_PREFIX
																			+ "extra.MAX_AGE_MILLISECS";					//$NON-NLS-1$
	private static final String										EXTRA_PLAYLIST_ID =										EXTRA_PREFIX
																			+ "extra.PLAYLIST_ID";						//$NON-NLS-1$
	private static final String	EXTRA_STATUS =									EXTRA_PREFIX + "extra.STATUS";								//$NON-NLS-1$

	/**
	 * Broadcast actions also start with this prefix, so a receiver can tell every action of this
	 * service by it.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	////////////////////////////////////////////////
	//////// Constants for Broadcast //////////
	////////////////////////////////////////////////

	// Action constants to be sent by PlaylistManager broadcasts.
	private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast."; //$NON-NLS-1$
	/**
	 * The error broadcast carries the current status name, plus the filename and playlist id when
	 * they are not null.
	 */
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR"; //$NON-NLS-1$
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED"; //$NON-NLS-1$
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED"; //$NON-NLS-1$
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED"; //$NON-NLS-1$

	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy, on the
	 * main thread, read them to cancel work.
	 */
	private volatile Playlist.PlaylistStore playlistIo;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private static final String PLAYLIST_MANAGER_NAME = "com.miritix.abba.Audio549481.PlaylistManager"; //$NON-NLS-1$
	private static final String STATUS_KEY = "STATUS"; //$NON-NLS-1$
	/**
	 * Set by a CANCEL and never cleared in this class, so any later load or expand handled by the
	 * same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	// delivers broadcasts only within this app
	private LocalBroadcastManager broadcastManager;

	// Creates a LOAD intent with the given filename and a maxAge of 0 (accept any file).
	static Intent createLoadIntent(final Context context,
			final String filename) {
		// Explicit intent with no data URI, aimed at this service.
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio549481_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; stored values come from writeStatus
	 * using name(), so valueOf gets a matching enum constant.
	 */
	static PlaylistManagerStatus readStatus(final ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_NAME,
				ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				status = PlaylistManagerStatus.valueOf(prefs.getString(STATUS_KEY,
						PlaylistManagerStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistManagerStatus status = readStatus(context);
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistManagerStatus status = readStatus(context);
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * commit() writes synchronously; here it runs on the worker thread or on whichever thread
	 * calls setStatus.
	 */
	private void writeStatus(final String statusKey, final PlaylistManagerStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the in-memory field and the stored preference in step; broadcasts read the field,
	 * other components read the preference.
	 */
	private void setStatus(final PlaylistManagerStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Takes the status from the field, so callers call setStatus first; every call site here does.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Static, so it outlives a single service instance and is shared with code calling
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	// Returns the currently loaded playlist.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		// Obtained here, before any intent reaches onHandleIntent, which sends all results through
		// it.
		super.onCreate();
		// get the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels an unfinished read of the playlist unless a save is in progress, and cancels an unfinished
	 * expansion.
	 */
	@Override
	public void onDestroy() {
		// The store's state field is set directly rather than through a method; the read loop is
		// expected to notice CANCELLED.
		if (status != PlaylistManagerStatus.SAVING) {
			if (playlistIo != null) {
				if (playlistIo.isReading() || playlistIo.isWriting()) {
					playlistIo.state = Playlist.PlaylistStore.State.CANCELLED;
				}
			}
		}
		// Only a builder still pending or running is cancelled.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Called from a worker thread when we send the service an Intent.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist = null;
		Intent broadcast;
		if (intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A null or empty filename skips the read and reports ERROR_LOADING through the
				// error broadcast.
				if (filename != null && !"".equals(filename)) { //$NON-NLS-1$
					playlist = loadPlaylist(filename, maxAge);
					// Three independent cancel signals are checked: the flag from onStartCommand,
					// the store's own state and a builder left from an earlier expand.
					if (!cancelled
							&& !(playlistIo != null && playlistIo.isCancelled())
							&& !(expander != null && expander.isCancelled())) {
						// Non null playlist indicates success. Otherwise not loaded.
						if (playlist != null) {
							// Success replaces the shared current playlist before listeners are
							// told.
							broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);

						} else {
							// The status comes from loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING; if the read merely failed without an exception, it is
							// still LOADING.
							broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Expanding works on the playlist from the last load, expand or
				// setCurrentPlaylist.
				playlist = currentPlaylist;
				if(playlist == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean isSaveAfterExpanding = false;
					// A missing filename is null, not "", so the flag is still read; savePlaylist
					// then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) { //$NON-NLS-1$
						isSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Checked before building, so a CANCEL received earlier skips all resource
					// reads.
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						playlist = null;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// A new builder is stored in the field so onStartCommand and onDestroy
							// can cancel it; id, name and the metadata below are copied, and
							// tracks come from the four parallel arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id,
									playlist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.source = playlist.source;
								expander.language = playlist.language;
								expander.category = playlist.category;
								expander.version = playlist.version;
								expander.activityClassName = playlist.activityClassName;
								playlist = expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							} else {
								// shouldn't ever happen
								playlist = null;
							}
						} else {
							// shouldn't ever happen
							playlist = null;
						}
					}
					// The cancel already reported above must not be reported a second time.
					if (status == PlaylistManagerStatus.CANCELLED_EXPANDING) {
						// a cancel before the build was reported above
					} else if (expander != null && expander.isCancelled()) {
						// aborted
						playlist = null;
						// A cancel during the build discards its result and keeps the old current
						// playlist.
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Status and AudioService are updated before the shared playlist is
						// replaced and the broadcast goes out.
						setStatus(PlaylistManagerStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// only if the expansion succeeds, replace the old playlist
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving changes the status from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (isSaveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistManagerStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PROCESSING_PLAYLIST.equals(action)) {
				// nothing to do; cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles a CANCEL intent right away, before the queued intents are processed. Every intent is still
	 * passed on to the worker queue.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as each intent arrives, so a CANCEL reaches work already running
		// on the worker thread instead of waiting in the queue.
		if (intent != null
				&& ACTION_CANCEL_PROCESSING_PLAYLIST.equals(intent.getAction())) {
			cancelled = true;
			if (playlistIo != null) {
				playlistIo.state = Playlist.PlaylistStore.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Must be called from worker {@link Thread}.
	 *
	 * Loads the play list with the given file name .
	 *
	 * @param filename
	 *            The file from which the {@link Playlist} read.
	 * @param maxAge
	 *            The number of millisec for which the file is still valid; 0 or less accepts any age.
	 * @return The loaded {@link Playlist}, or null if it is stale or could not be read.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// A fresh store for each load replaces the field, so a cancel reaches only the newest
		// read.
		this.playlistIo = new Playlist.PlaylistStore();
		if (playlistIo == null) {
			return null;
		}
		Playlist playlist = null;
		// This local shadows the field; it is set only by the exception handlers and applied after
		// them.
		PlaylistManagerStatus status = null;
		try {
			final long currentTime = System.currentTimeMillis();

			playlistIo.read(this, filename);
			if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
				// Example: maxAge 86400000 and a file written two days ago give diff 172800000,
				// which is over the limit, so the status becomes STALE and null is returned; a
				// timestamp in the future gives a negative diff, which is also stale.
				final long diff = currentTime - playlistIo.timestamp;
				if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
					setStatus(PlaylistManagerStatus.STALE);
				} else {
					// Only a fresh, complete read is turned into a playlist and passed to
					// AudioService.
					playlist = playlistIo.toPlaylist(this);
					setStatus(PlaylistManagerStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (final FileNotFoundException e) {
			status = PlaylistManagerStatus.NOT_FOUND;
		} catch (final IOException e) {
			e.printStackTrace();
			status = PlaylistManagerStatus.ERROR_LOADING;
		}
		if (status != null) {
			setStatus(status);
		}
		return playlist;
	}

	// Writes the playlist to the given file and broadcasts the result.
	private void savePlaylist(final Playlist list, final String filename) {
		// Nothing is written for a missing playlist or an empty name; listeners get the error
		// broadcast.
		if (list == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistManagerStatus.SAVING);
		// The new store replaces the field; while status is SAVING, onDestroy leaves it running.
		playlistIo = new Playlist.PlaylistStore(list);
		if (playlistIo == null) {
			return;
		}
		try {
			playlistIo.write(this, filename);
			// SAVED is set only after write returns without an IOException.
			setStatus(PlaylistManagerStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

}
