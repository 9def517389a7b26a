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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Audio Cache Service
// Manages cached audio files
//
public class AudioCacheService extends Service implements AudioCacheController {

	private static final String PREF_FILE_NAME = "AudioCacheService";
	/**
	 * Each file gets its own key, for example "notfound_" + "a.dat" gives "notfound_a.dat".
	 */
	private static final String KEY_NOT_FOUND = "notfound_";
	private static final int DEFAULT_CACHE_SIZE = 1024;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private long changeTime, saveTime, saveStartTime;
	private String currentFileName = "";
	private String savingFileName;
	private String loadingFileName;
	private String pendingFileName = "";

	private Set<String> pendingDownloads;
	private int activeDownloads;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	// General purpose broadcast manager
	LocalBroadcastManager broadcastManager;

	// Registry of all cache maps
	private static Map<String, AudioCacheMap> cacheRegistry;

	// Listener (controller)
	private CacheStatusListener externalListener;

	// Delete listener
	private AudioCacheMap.CacheDeleteCallback deleteListener = new AudioCacheMap.CacheDeleteCallback() {
		@Override
		public final void onDeleted(String fromUri, String toPath, boolean fileDeleted) {
			// This is called by AudioCacheMap when it removes an entry's file. A failure becomes
			// an error broadcast naming the path.
			if (fileDeleted) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(
					fromUri,
					getString(R.string.unable_to_delete_file, toPath)
				);
			}
		}
	};

	// Cache map
	private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

	// Status change listener
	private CacheStatusListener statusChangeListener = new CacheStatusListener() {
		@Override
		public final void onStatusChange(String fromUri, CacheItem.CacheItemStatus newStatus) {
			// Every status change counts as an unsaved change for hasUnsavedChanges.
			changeTime = System.currentTimeMillis();

			// Update local broadcast receivers
			//
			Intent intent = new Intent();
			intent.setAction("com.miritix.abba.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
				"com.miritix.abba.extra.STATUS", newStatus.name()
			);
			intent.putExtra(
				"com.miritix.abba.extra.FILE", fromUri
			);
			broadcastManager.sendBroadcast(intent);

			// Update external cache listener if it exists
			//
			if (externalListener != null) {
				externalListener.onStatusChange(fromUri, newStatus);
			}
		}
	};

	static int defaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	// Start foreground notification
	//
	private void startForegroundNotification(Notification notification) {
		// Reached only where download() starts the downloader; each download adds one to the counter.
		++ activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	// Register/unregister cache in the registry
	//	
	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheRegistry == null) {
				// ConcurrentHashMap rejects null keys and values, which is why a null map removes
				// the entry instead of storing it.
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheRegistry != null) {
				if (cacheMap != null) {
					cacheRegistry.put(fileName, cacheMap);
				} else {
					cacheRegistry.remove(fileName);
				}
			}
		}
	}

	// Get the cache map from the registry
	//
	public static AudioCacheMap getCacheMap(String fileName) {
		AudioCacheMap cacheMap = null;
		if (fileName != null && fileName.length() > 0) {
			if (cacheRegistry != null) {
				cacheMap = cacheRegistry.get(fileName);
			}
		}
		return cacheMap;
	}

	// Mark the file as not found so we don't attempt
	// to reload or re-delete it again
	//
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences settings =
				context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
			if (settings != null) {
				// apply writes to disk in the background, but the in-memory preferences update at
				// once, so isMarkedNotFound sees the mark immediately.
				SharedPreferences.Editor preferenceEditor = settings.edit();
				if (preferenceEditor != null) {
					preferenceEditor.putBoolean(KEY_NOT_FOUND + fileName, true);
	
					// Commit update to preferences
					preferenceEditor.apply();
				}
			}	
		}
	}

	// Check whether the file has been marked as not found
	//
	private static boolean isMarkedNotFound(Context context, String fileName) {
		boolean notFound = false;
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences settings =
				context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
			if (settings != null) {
				notFound = settings.getBoolean(KEY_NOT_FOUND + fileName, false);
			}
		}
		return notFound;
	}

	// Start saving a cache
	//
	private void startSaving(String fileName, AudioCacheMap cacheMap) {
		// Only save if the file name is valid and it is not already being saved
		//
		if (fileName != null && fileName.length() > 0) {
			if (cacheMap != null) {
				// A second save of a file already being saved is dropped, not queued.
				// savingFileName is cleared by the saver receiver on SAVED, CANCELLED or ERROR,
				// and by onCreate and onDestroy.
				if (!fileName.equals(savingFileName)) {
						
					Intent saveIntent = new Intent(this, AudioCacheSaver.class);

					// Register cache with a file name so it can
					// be asynchronously retrieved if necessary
					registerCacheMap(fileName, cacheMap);

					// Pass the file name to save to
					//
					saveIntent.putExtra(
						"com.miritix.abba.extra.FILENAME", fileName
					);
					savingFileName = fileName;
					saveStartTime = System.currentTimeMillis();

					// Start foreground service
					ContextCompat.startForegroundService(
						this, saveIntent
					);
				}
			}
		}
	}

	// Set the current cache file
	//
	private void setCurrentFile(String fileName, boolean syncWithCurrent) {
		// The new map is registered at once, so the LOADED handler's second call finds this same
		// entry instead of creating another.
		AudioCacheMap newCacheMap = getCacheMap(fileName);
		if (newCacheMap == null) {
			// Create and start loading the new cache
			newCacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
			newCacheMap.statusListener = statusChangeListener;
			registerCacheMap(fileName, newCacheMap);
			startLoading(fileName);
		} else {
			newCacheMap.deleteCallback = deleteListener;
			newCacheMap.statusListener = statusChangeListener;

			// Merge the current map into the new one
			if (syncWithCurrent && cacheMap != null && newCacheMap != cacheMap) {
				newCacheMap.merge(cacheMap);
			}
		}
		cacheMap = newCacheMap;
		currentFileName = fileName;
	}

	// Save the cache if it has changed
	//
	private void saveCacheIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentFileName, cacheMap);
		}
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.abba.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.abba.extra.FROM_URI", fromUri);
		intent.putExtra("com.miritix.abba.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveCurrentCache() {
		// Register cache map with its file name before closing
		//
		registerCacheMap(currentFileName, cacheMap);

		// Save the cache before closing
		//
		saveCache(currentFileName);
	}

	private boolean hasUnsavedChanges() {
		// changeTime is set on every status change and after a load or merge. saveTime is set only
		// when the saver confirms the file this service asked for, to the time that save started.
		// For example, a change at 1000 ms and a save started at 900 ms count as unsaved, while
		// equal times count as saved.
		return (changeTime > saveTime);
	}

	/**
	 * One builder serves all downloads, so the text and progress show whatever was set last.
	 * setOnlyAlertOnce keeps progress updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext(),
				"audio_cache"
			)
			.setContentTitle(
				getString(R.string.status_downloading)
			)
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	// Save cache to given file
	//
	private void saveCache(String fileName) {
		startSaving(fileName, cacheMap);
	}

	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	// Broadcasts
	//

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.abba.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.abba.extra.FROM_URI", fromUri);
		intent.putExtra("com.miritix.abba.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.abba.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.abba.extra.FROM_URI", fromUri);
		intent.putExtra("com.miritix.abba.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.miritix.abba.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.abba.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.abba.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.abba.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.miritix.abba.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		// Update local broadcast receivers
		//
		Intent intent = new Intent();
		intent.setAction("com.miritix.abba.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.miritix.abba.extra.FILENAME", fileName
		);
		broadcastManager.sendBroadcast(intent);		
	}

	final void broadcastCancelled(String fileName) {
		// Update local broadcast receivers
		//
		Intent intent = new Intent();
		intent.setAction("com.miritix.abba.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.miritix.abba.extra.FILENAME", fileName
		);
		broadcastManager.sendBroadcast(intent);		
	}

	// Load cache from the given file name asynchronously
	// in a separate service
	//
	final void startLoading(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			// Don't start loading the same file twice
			//
			if (!fileName.equals(loadingFileName)) {
		
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
	
				// Pass the file name
				loadIntent.putExtra(
					"com.miritix.abba.extra.FILENAME", fileName
				);
				loadingFileName = fileName;
	
				startService(loadIntent);
	
				// This file is no longer pending
				if (fileName.equals(pendingFileName)) {
					pendingFileName = "";
				}
			}
		}
	}

	// Service code

	@Override
	public IBinder onBind(Intent intent) {
		// Expose the cache service as the binder interface
		return new ServiceBinder<AudioCacheController>(this);
	}
 
	@Override
	public void onCreate() {
		super.onCreate();

		// General purpose broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Notification manager for download progress
		notificationManager = (NotificationManager) getSystemService(
			Context.NOTIFICATION_SERVICE
		);

		// Channels exist from API 26 on. The id "audio_cache" must match the one the builder uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the channel on API 26 and newer
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Initialize cacheMap

		// Use pre-existing cacheMap if appropriate
		if (
			cacheMap == null ||
			cacheMap == AudioCacheMap.EMPTY
		) {
			// The field initializer already creates a map. Only a null or the shared EMPTY
			// instance is replaced.
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}

		// Always set the status change listener when instantiating the service
		cacheMap.statusListener = statusChangeListener;

		// Receivers for the file downloader for audio files
		//
		if (downloaderReceiver == null) {

			// Broadcasts listeners for file downloads
			//
			IntentFilter downloaderIntentFilter =
				new IntentFilter("com.miritix.abba.FileDownloader.broadcast.DOWNLOADED");

			downloaderIntentFilter.addAction("com.miritix.abba.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.miritix.abba.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.miritix.abba.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.miritix.abba.FileDownloader.broadcast.ERROR");

			// Ensure this broadcast intent has a category
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			// Generate a new instance for download receiver
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(
					downloaderReceiver, downloaderIntentFilter
				);
			}
		}

		// Receivers for audio cache saving
		//
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.abba.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.miritix.abba.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.miritix.abba.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Generate a new instance for the saver receiver
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				// Start listening for save status events
				broadcastManager.registerReceiver(saverReceiver, filter);

				// Reset last saved file
				savingFileName = "";
			}
		}

		// Receivers for audio cache loading
		//
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.abba.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.miritix.abba.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.miritix.abba.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.miritix.abba.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Generate a new instance for the loader receiver
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				// Start listening for load status events
				broadcastManager.registerReceiver(loaderReceiver, filter);

				// Reset last loaded file
				loadingFileName = "";
			}
		}

		// Receivers for audio cache updating of downloaded files
		//
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.abba.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.miritix.abba.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.miritix.abba.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Generate a new instance for the updater receiver
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				// Start listening for update status events
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}
 
	 @Override
	 public void onDestroy() {
		// Tear down downloader
		//
		if (downloaderReceiver != null) {
			// Stop receiving download events
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// Tear down saver
		//
		if (saverReceiver != null) {
			// Stop receiving save events
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;

			// Reset last saved file
			savingFileName = "";
		}
		// Tear down loader
		//
		if (loaderReceiver != null) {
			// Stop receiving load events
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			// Reset last loaded file
			loadingFileName = "";
		}
		// Tear down updater
		//
		if (updaterReceiver != null) {
			// Stop receiving update events
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Ensure cache is saved if necessary
		saveCacheIfChanged();

		// Remove listeners
		if (cacheMap != null) {
			// The map can outlive the service in the static registry, so its callbacks are
			// detached from this instance.
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		if (cacheRegistry != null) {
			// So can the maps of the cache files selected before it.
			for (AudioCacheMap map : cacheRegistry.values()) {
				map.statusListener = null;
				map.deleteCallback = null;
			}
		}

		// Clear current cache
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("com.miritix.abba.AudioCache.action.START")) {
			// Executed after the audio cache service is started
		} else if (action.equals("com.miritix.abba.AudioCache.action.SAVE_CACHE")) {

			// Retrieve file name to save, if any
			//
			String fileName =
				intent.getStringExtra("com.miritix.abba.extra.FILENAME");

			// Default to saving the current cache if no file name is given
			if (
				(fileName == null || fileName.length() == 0) &&
				currentFileName != null && currentFileName.length() > 0
			) {
				// If both names are empty, startSaving ignores the request.
				fileName = currentFileName;
			}

			// Save the cache only if it has changed
			boolean ifChanged = intent.getBooleanExtra("com.miritix.abba.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves.
			if (!ifChanged || hasUnsavedChanges()) {
				saveCache(fileName);
			}

		} else if (action.equals("com.miritix.abba.AudioCache.action.LOAD_CACHE")) {

			// Retrieve file name to load, if any
			//
			String fileName =
				intent.getStringExtra("com.miritix.abba.extra.FILENAME");

			// Default to loading the current cache if no file name is given
			if (
				(fileName == null || fileName.length() == 0) &&
				currentFileName != null && currentFileName.length() > 0
			) {
				fileName = currentFileName;
			}

			// Start loading the cache
			startLoading(fileName);

		} else if (action.equals("com.miritix.abba.AudioCache.action.SET_ITEM")) {

			// Nothing to do

		} else if (action.equals("com.miritix.abba.AudioCache.action.DOWNLOAD")) {

			String fromUri = intent.getStringExtra("com.miritix.abba.extra.FROM_URI");
			boolean overwrite =
				intent.getBooleanExtra("com.miritix.abba.extra.OVERWRITE", false);
			boolean autoPlay =
				intent.getBooleanExtra("com.miritix.abba.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent =
				intent.getParcelableExtra("com.miritix.abba.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoPlay, autoPlayIntent);

		} else if (action.equals("com.miritix.abba.AudioCache.action.DELETE")) {

			String fileName = intent.getStringExtra("com.miritix.abba.extra.FROM_URI");
			deleteItem(fileName);

		}
		// With START_NOT_STICKY the system does not restart the service after killing it unless
		// starts are pending, so a restart never brings a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind when a client binds again.
	 */
	@Override	
	public boolean onUnbind(Intent intent) {
		// Wait until a client re-binds...
		return true;
	}

	// Controller class methods follow

	@Override
	public final void setItemProgress(String fromUri, int progress, CacheItem.CacheItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress, status);
		}	}

	@Override
	public final void setItemStatus(String fromUri, CacheItem.CacheItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setItemSize(String fromUri, int size) {
		if (cacheMap != null) {
			cacheMap.setSize(fromUri, size);
		}
	}

	@Override
	public final void setItemComplete(String fromUri, boolean complete) {
		if (cacheMap != null) {
			cacheMap.setCached(fromUri, complete);
		}
	}

	// Initiate download of the given item
	//
	public final boolean downloadItem(String fromUri) {
		boolean overwrite = false;
		boolean autoPlay = false;
		PendingIntent autoPlayIntent = null;
		return download(fromUri, overwrite, autoPlay, autoPlayIntent);
	}

	@Override
	public final boolean download(
		String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent
	) {
		// Already downloading
		if (isPendingDownload(fromUri)) {
			return true;
		}

		boolean downloading = false;
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

			// If not overwriting an existing file and it is fully in the cache
			if (!overwrite && cacheMap.isCached(fromUri)) {
				final String existing = cacheMap.getPath(fromUri);
				if (new File(existing).exists()) {
					// Mark the item as ready
					cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
	
					// Broadcast that this item is already in the cache
					broadcastAlreadyInCache(fromUri, existing);
	
					// No download was started
					downloading = true;
				}
			}

			// Queue the download if the item is not already in the cache
			//
			if (!downloading) {
				// Initiate download if there is a network connection
				//
				if (NetworkState.isConnected()) {
					// Queue the download
					cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
		
					// 1. Ensure destination cache directory exists
					new File(cacheMap.getDirectory()).mkdirs();
		
					// 2. Determine the new path to cache the file to
					String toPath = cacheMap.createPath(fromUri);
					// The new path is recorded before the downloader starts because the TO_PATH
					// extra below reads it back from the map.
					cacheMap.setPath(fromUri, toPath);
		
					// 3. Start the file downloader
					Intent downloaderIntent =
						new Intent(this, FileDownloader.class);

					// Include the source and destination file names
					//
					downloaderIntent.putExtra(
						"com.miritix.abba.extra.FROM_URI", fromUri
					);
					downloaderIntent.putExtra(
						"com.miritix.abba.extra.TO_PATH",
						cacheMap.getPath(fromUri)
					);
		
					downloaderIntent.putExtra(
						"com.miritix.abba.extra.ACCEPT_HEADER",
						// Use generic setting when downloading audio
						"audio/*"
					);
		
					// Autoplay downloaded file
					downloaderIntent.putExtra(
						"com.miritix.abba.extra.AUTOPLAY", autoPlay
					);
		
					// Broadcast file status updates to current cache file name
					downloaderIntent.putExtra(
						"com.miritix.abba.extra.AUDIO_CACHE_FILENAME", currentFileName
					);
		
					// Timestamp
					downloaderIntent.putExtra(
						"com.miritix.abba.extra.TIMESTAMP", System.currentTimeMillis()
					);

					if (autoPlayIntent != null) {
						downloaderIntent.putExtra(
							"com.miritix.abba.extra.AUTOPLAY_INTENT",
							autoPlayIntent
						);
					}

					// The downloader is always told not to overwrite. The caller's overwrite flag
					// only decides whether the cache check above is skipped.
					downloaderIntent.putExtra(
						"com.miritix.abba.extra.OVERWRITE", false
					);
		
					// Construct a list of unacceptable MIME types so that
					// HTML pages are not downloaded by mistake
					//
					ArrayList<String> mimeTypes = new ArrayList<String>();
					mimeTypes.add("text/html");

					downloaderIntent.putStringArrayListExtra(
						"com.miritix.abba.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes
					);

					// Start the downloader
					startService(downloaderIntent);
					startForegroundNotification(
						getNotificationBuilder()
							.setContentText("")
							.build()
					);
	
					// Indicate that a download was queued
					downloading = true;
	
					// Add the queued file to the set of pending downloads
					//
					addPendingDownload(fromUri);
				}
			}
		}
		return downloading;
	}

	@Override
	public final String getCacheDirectory() {
		String dir = "";
		if (cacheMap != null) {
			dir = cacheMap.getDirectory();
		}
		return dir;
	}

	final boolean isPendingDownload(String fromUri) {
		return (
			pendingDownloads != null &&
			fromUri != null &&
			pendingDownloads.contains(fromUri)
		);
	}

	@Override
	public final void cancelDownload(String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheItemStatus status = cacheMap.getStatus(fromUri);
			// A cancel is sent only for queued or downloading items. Any other status is ignored.
			if (
				status == CacheItem.CacheItemStatus.QUEUED ||
				status == CacheItem.CacheItemStatus.DOWNLOADING
			) {
				Intent downloadIntent = new Intent(
					"com.miritix.abba.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class
				);

				// The URI of the download to cancel
				//
				downloadIntent.putExtra(
					"com.miritix.abba.extra.FROM_URI", fromUri
				);

				// Time of the request
				downloadIntent.putExtra(
					"com.miritix.abba.extra.TIMESTAMP", System.currentTimeMillis()
				);
				
				// Must also pass the name of the cache file so the download
				// can be differentiated from other downloads not associated
				// with this cache
				downloadIntent.putExtra(
					"com.miritix.abba.extra.AUDIO_CACHE_FILENAME",
					currentFileName
				);

				// Start the service to cancel the download
				startService(downloadIntent);
			}
		}
	}

	// Delete an item from the cache
	// Returns true if the item is cached and its deletion
	// was handled, or false otherwise.
	//
	@Override
	public final boolean deleteItem(String fromUri) {
		boolean deleting = false;
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// Delete only if there is a network connection
			if (NetworkState.isConnected()) {
				if (cacheMap.isCached(fromUri)) {

					final String path = cacheMap.getPath(fromUri);
					final AudioCacheMap deleteMap = cacheMap;
					if (path != null && path.length() > 0) {
						if (new File(path).exists()) {
							FileDeleteTask task =
								// Generate function for asynchronous callback
								new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
									@Override
									public void onDeleteResult(boolean success) {
										if (success) {
											// This runs after the background delete, when the
											// service may be gone or another map current, so it
											// updates the map that the delete was asked of.
											deleteMap.setCached(fromUri, false);
											deleteMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
											broadcastDeleted(fromUri, path);
										} else {
											broadcastErrorMessage(fromUri,
												getString(R.string.unable_to_delete_file, path)
											);
										}
									}
								});

							// Queue the delete task for execution
							task.execute(path);

						} else {
							// Mark the item as deleted from the cache
							cacheMap.setCached(fromUri, false);
							cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
						}
					}
					// Indicate that the deletion was handled
					deleting = true;
				}
			}
		}
		return deleting;
	}

	@Override
	public final CacheItem getCacheItem(String fromUri) {
		CacheItem entry = null;
		if (cacheMap != null) {
			entry = cacheMap.getItem(fromUri);
		} else {
			entry = CacheItem.empty();
		}
		return entry;
	}

	@Override
	public final boolean hasItem(String fromUri) {
		boolean containsKey = false;
		if (cacheMap != null) {
			containsKey = cacheMap.contains(fromUri);
		}
		return containsKey;
	}

	@Override
	public final boolean isItemCached(String fromUri) {
		boolean cached = false;
		if (cacheMap != null) {
			cached = cacheMap.isCached(fromUri);
		}
		return cached;
	}

	@Override
	public final String getItemPath(String fromUri) {
		String path = "";
		if (cacheMap != null) {
			path = cacheMap.getPath(fromUri);
		}
		return path;
	}

	@Override
	public final String getItemFileName(String fromUri) {
		String fileName = "";
		if (cacheMap != null) {
			fileName = cacheMap.getFileName(fromUri);
		}
		return fileName;
	}

	@Override
	public final void selectCurrentFile(String fileName) {
		// If the name is the current one, nothing happens. If no file is current, the new one is
		// adopted and merged. Otherwise the current cache is saved under its own name before
		// switching without a merge.
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				if (fileName.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					setCurrentFile(fileName, true);
					return;
				}
				// Register cache with file name before closing
				// so it can be saved and reloaded later
				saveCurrentCache();
			}
			setCurrentFile(fileName, false);
		}
	}

	@Override
	public final void mergeAndDeleteFile(String fileName) {
		// These loads are flagged MERGE_AND_DELETE and are handled by AudioCacheLoaderReceiver,
		// not by startLoading.
		if (fileName.length() > 0) {
			// Skip files already marked as not found and the current file
			//
			if (
				!isMarkedNotFound(this, fileName) &&
				!fileName.equals(currentFileName)
			) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);

				// Pass the file name
				loadIntent.putExtra(
					"com.miritix.abba.extra.FILENAME", fileName
				);
				loadIntent.putExtra(
					"com.miritix.abba.extra.MERGE_AND_DELETE", true
				);

				startService(loadIntent);
			}
		}
	}

	// File downloader for audio files
	//
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			String intentFileName =
				intent.getStringExtra("com.miritix.abba.extra.AUDIO_CACHE_FILENAME");

			// Whether the broadcast belongs to the current cache
			//
			boolean accept =
				(intentFileName != null && intentFileName.equals(currentFileName));

			// Update the cache item when downloading status changes
			if ("com.miritix.abba.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri =
					intent.getStringExtra("com.miritix.abba.extra.FROM_URI");
				// Ensure the message was intended for this cache service
				if (fromUri != null && fromUri.length() > 0 && (
					accept ||
					cacheMap.contains(fromUri)
				)) {
					// Determine where the file will be cached
					String toPath =
						intent.getStringExtra("com.miritix.abba.extra.TO_PATH");

					// A DOWNLOADING report also marks the URI as pending, so later download()
					// calls for it return early.
					cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);

					// Track the download as pending
					addPendingDownload(fromUri);

					// Broadcast that the file is now downloading
					//
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.miritix.abba.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.miritix.abba.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.miritix.abba.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			if ("com.miritix.abba.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.miritix.abba.extra.FROM_URI");

				// Ensure the message was intended for this cache service
				if (fromUri != null && fromUri.length() > 0) {
					if (accept || cacheMap.contains(fromUri)) {
						// Determine final path of file in cache
						String toPath =
							intent.getStringExtra("com.miritix.abba.extra.TO_PATH");
		
						// Set item in the cache as downloaded
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

						// Support for autoplay of downloaded file
						boolean autoPlay =
							intent.getBooleanExtra("com.miritix.abba.extra.AUTOPLAY", false);

						if (autoPlay) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra(
								"com.miritix.abba.extra.AUTOPLAY_INTENT"
							);
				
							if (autoPlayIntent != null) {
								try {
									// CanceledException means the creator has cancelled the
									// PendingIntent. Autoplay is then skipped.
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
									// Ignore
								}
							}
						}

						// Only update the progress indicator for the current
						// cache or for pending downloads
						//
						boolean updateProgress =
							(accept || isPendingDownload(fromUri));

						// Allow pending downloads to be removed
						if (pendingDownloads != null) {
							// updateProgress was read above, before this removal. Swapping the two
							// would make isPendingDownload false and skip the counter update for
							// pending downloads.
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								// An empty set is replaced by null. isPendingDownload treats null
								// as empty, and addPendingDownload recreates the set.
								pendingDownloads = null;
							}
						}

						// Broadcast that the file has now been downloaded
						//
						broadcastDownloaded(fromUri, toPath);

						// Only handle progress tracking if linked to this cache...
						//
						if (updateProgress) {
							// activeDownloads goes up once for each download that download() starts
							// the downloader for. It goes down only here and in the other finish
							// handlers. It is clamped at zero, and reaching zero saves the cache
							// and drops the foreground notification.
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;

								// Ensure cache is saved if necessary
								saveCacheIfChanged();

								// Close notification
								stopForeground(true);
							}
						}
					}

					// Update the cache file the download belongs to
					// if it is not the current cache
					//
					if (!accept) {
						// Determine final path of file in cache
						String toPath =
							intent.getStringExtra("com.miritix.abba.extra.TO_PATH");

						// This runs only when the broadcast names a different cache file or none
						// at all, even if the current map also holds the URI. The owning cache
						// file is updated through AudioCacheUpdater, which answers through
						// AudioCacheUpdaterReceiver.
						if (
							intentFileName != null && !intentFileName.isEmpty() &&
							fromUri != null && !fromUri.isEmpty() &&
							toPath != null && !toPath.isEmpty()
						) {
							// Asynchronously update cache in background
							//
							Intent updaterIntent = new Intent(
								"com.miritix.abba.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class
							);

							if (intent != null) {
								// All downloader extras are copied first so that AUTOPLAY and
								// AUTOPLAY_INTENT reach the updater. The puts below come after
								// this so their keys override any copied values.
								updaterIntent.putExtras(
									intent.getExtras()
								);
							}

							updaterIntent.putExtra(
								"com.miritix.abba.extra.AUDIO_CACHE_FILENAME",
								intentFileName
							);
							updaterIntent.putExtra(
								"com.miritix.abba.extra.KEY", fromUri
							);
							updaterIntent.putExtra(
								"com.miritix.abba.extra.PATH", toPath
							);

							// Start the cache updater
							//
							ContextCompat.startForegroundService(
								AudioCacheService.this, updaterIntent
							);
						}
					}
				}
			} else if ("com.miritix.abba.FileDownloader.broadcast.PROGRESS".equals(action)) {

				// Service is downloading
				String fromUri = intent.getStringExtra("com.miritix.abba.extra.FROM_URI");
				// Ensure the message was intended for this cache service
				if (fromUri != null && fromUri.length() > 0 && (
					accept ||
					cacheMap.contains(fromUri)
				)) {
					long progress =
						intent.getLongExtra("com.miritix.abba.extra.PROGRESS_BYTES", 0);
					long downloadSize =
						intent.getLongExtra("com.miritix.abba.extra.TOTAL_BYTES", 0);

					String fileName = "";
					// Provide the file name in the notification if present
					String path =
						intent.getStringExtra("com.miritix.abba.extra.TO_PATH");
					if (path != null) {
						// Attempt to strip away folders if present
						fileName = path;
						// A backslash is used only when there is no forward slash. For example,
						// "/data/cache/a.mp3" becomes "a.mp3".
						int lastIndex = fileName.lastIndexOf('/');
						if (lastIndex < 0) {
							lastIndex = fileName.lastIndexOf('\\');
						}
						if (lastIndex >= 0) {
							fileName = fileName.substring(lastIndex + 1);
						}
					}

					Notification notification = getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int) downloadSize, (int) progress, false)
						.build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.miritix.abba.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent.getStringExtra("com.miritix.abba.extra.FROM_URI");
				// Ensure the message was intended for this cache service
				if (fromUri != null && fromUri.length() > 0 && (
					accept ||
					cacheMap.contains(fromUri)
				)) {

					// Mark the download as cancelled
					cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);

					// Only update the progress indicator for the current
					// cache or for pending downloads
					//
					boolean updateProgress = (
						accept ||
						isPendingDownload(fromUri)
					);

					// Only handle progress tracking if linked to this cache...
					//
					if (updateProgress) {
						// Allow pending downloads to be removed
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Ensure cache is saved if necessary
							saveCacheIfChanged();

							// Close notification
							stopForeground(true);
						}
					}
				}

			} else if ("com.miritix.abba.FileDownloader.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra("com.miritix.abba.extra.FROM_URI");
				// Ensure the message was intended for this cache service
				if (fromUri != null && fromUri.length() > 0 && (
					accept ||
					cacheMap.contains(fromUri)
				)) {

					// Mark the download as failed
					cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);

					// Broadcast the error message directly if it exists
					//
					String errorMessage =
						intent.getStringExtra("com.miritix.abba.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.miritix.abba.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.miritix.abba.extra.ERROR_MESSAGE", errorMessage).putExtra("com.miritix.abba.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}

					// Only update the progress indicator for the current
					// cache or for pending downloads
					//
					boolean updateProgress = (
						accept ||
						isPendingDownload(fromUri)
					);

					// Only handle progress tracking if linked to this cache...
					//
					if (updateProgress) {
						// Allow pending downloads to be removed
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Ensure cache is saved if necessary
							saveCacheIfChanged();

							// Close notification
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// Asynchronously save audio cache data to specified file name
	//
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Clear if successfully saved, or if there was a problem
			// 
			if ("com.miritix.abba.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.miritix.abba.extra.FILENAME");
				// Only the save this service started is acknowledged. A SAVED broadcast for
				// another name leaves saveTime unchanged, so hasUnsavedChanges stays true.
				// saveTime is when the save started, so a change made while it ran stays unsaved.
				if (fileName != null && fileName.equals(savingFileName)) {
					saveTime = saveStartTime;

					// Update local broadcast receivers
					//
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.miritix.abba.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
						"com.miritix.abba.extra.FILENAME", fileName
					);
					broadcastManager.sendBroadcast(broadcastIntent);		

					// Clearing the name lets startSaving accept the same file again.
					savingFileName = "";

					// If a file is waiting to be loaded, then load it
					if (pendingFileName != null && pendingFileName.length() > 0) {
						// A load waiting behind a save starts once the save ends, whether it
						// succeeded, was cancelled or failed.
						startLoading(pendingFileName);

						// File is loading so reset file name
						pendingFileName = "";
					}
				}
			} else if ("com.miritix.abba.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.miritix.abba.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {

					// Update local broadcast receivers
					//
					broadcastCancelled(fileName);

					savingFileName = "";

					// If a file is waiting to be loaded, then load it
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);

						// File is loading so reset file name
						pendingFileName = "";
					}
				}
			} else if ("com.miritix.abba.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				String fileName = intent.getStringExtra("com.miritix.abba.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {

					broadcastError();

					savingFileName = "";

					// If a file is waiting to be loaded, then load it
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);

						// File is loading so reset file name
						pendingFileName = "";
					}
				}
			}
		}
	}

	// Asynchronously load audio cache data from specified file name
	//
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Update cache with final values
			//
			if ("com.miritix.abba.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra(
					"com.miritix.abba.extra.FILENAME"
				);
				if (fileName != null && fileName.length() > 0) {

					// The map loaded from the other file takes in the current map and becomes the
					// current one. It is re-registered under the current file name, and the old
					// file is deleted, marked not found and removed from the registry.
					if (intent.getBooleanExtra("com.miritix.abba.extra.MERGE_AND_DELETE", false)) {
						if (fileName.length() == 0 || fileName.equals(currentFileName)) {
							return;
						}
						AudioCacheMap loadedMap = AudioCacheService.getCacheMap(fileName);
						if (loadedMap != null) {
							if (loadedMap != null) {
								loadedMap.deleteCallback = deleteListener;
								loadedMap.statusListener = statusChangeListener;
			
								// Merge the current map into the loaded one
								if (loadedMap != cacheMap && cacheMap != null) {
									loadedMap.merge(cacheMap);
								}
								cacheMap = loadedMap;
			
								// Re-register current cache in place of the old one
								registerCacheMap(currentFileName, cacheMap);
							}
							// getFileStreamPath resolves the name inside the app's private files
							// directory.
							final File file = getFileStreamPath(fileName);
							final String path = file.getAbsolutePath();
		
							if (file.exists()) {
								// Perform delete in background in its own thread
								FileDeleteTask task =
									new FileDeleteTask(
										new EmptyDeleteResultListener(AudioCacheService.this, path)
								);
		
								// Queue the delete task for execution
								task.execute(path);
							}
	
							// Mark the file as not found so we don't attempt
							// to reload or re-delete it again
							//
							markNotFound(AudioCacheService.this, fileName);

							// Remove cache from registry
							if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
								cacheRegistry.remove(fileName);
							}

							// The merged map now differs from what is stored, so the next save
							// writes it under the current file name.
							AudioCacheService.this.changeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(fileName);
						}
					} else if (fileName.equals(currentFileName)) {
						// Restore only if this is the current cache
						setCurrentFile(fileName, true);
	
						// File has loaded so reset pending file name
						if (fileName.equals(pendingFileName)) {
							pendingFileName = "";
						}

						AudioCacheService.this.changeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(fileName);

						loadingFileName = "";
					}
				}
			} else if ("com.miritix.abba.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.miritix.abba.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					// Stop processing the file
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.miritix.abba.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.miritix.abba.extra.FILENAME");

				// Merge loads are started directly by mergeAndDeleteFile and never set
				// loadingFileName. For that reason the mark is applied without comparing against
				// it.
				if (intent.getBooleanExtra("com.miritix.abba.extra.MERGE_AND_DELETE", false)) {
					// Mark the file as not found so we don't attempt
					// to reload or re-delete it again
					//
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName)) {
					// Stop processing the file
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.miritix.abba.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				String fileName = intent.getStringExtra("com.miritix.abba.extra.FILENAME");
				// Errors from merge-and-delete loads are dropped without a broadcast.
				if (
					!intent.getBooleanExtra("com.miritix.abba.extra.MERGE_AND_DELETE", false) &&
					fileName != null && fileName.equals(loadingFileName)
				) {
					// Stop processing the file
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	// Updates the cache with the result of a download
	// that belongs to a cache other than the current one
	//
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.miritix.abba.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				// Indicate file has been downloaded
				String fromUri =
					intent.getStringExtra("com.miritix.abba.extra.KEY");

				if (fromUri != null && fromUri.length() > 0) {
		
					// Determine final path of file in cache
					//
					String toPath =
						intent.getStringExtra("com.miritix.abba.extra.PATH");

					// Support for autoplay of downloaded file
					boolean autoPlay =
						intent.getBooleanExtra("com.miritix.abba.extra.AUTOPLAY", false);

					if (autoPlay) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra(
							"com.miritix.abba.extra.AUTOPLAY_INTENT"
						);
			
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
								// Ignore
							}
						}
					}

					// The counter is lowered only for downloads this service tracked as pending.
					// Others are only rebroadcast.
					if (isPendingDownload(fromUri)) {

						// Allow pending downloads to be removed
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Broadcast that the file has now been downloaded
						broadcastDownloaded(fromUri, toPath);

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Ensure cache is saved if necessary
							saveCacheIfChanged();

							// Close notification
							stopForeground(true);
						}
					} else {

						// Broadcast that the file has now been downloaded
						//
						broadcastDownloaded(fromUri, toPath);
					}
				}
			} else if ("com.miritix.abba.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				String fromUri =
					intent.getStringExtra("com.miritix.abba.extra.KEY");

				// Ensure the message was intended for this audio service
				if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
					// Allow pending downloads to be removed
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;

						// Ensure cache is saved if necessary
						saveCacheIfChanged();

						// Close notification
						stopForeground(true);
					}
				}

			} else if ("com.miritix.abba.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

				String fromUri =
					intent.getStringExtra("com.miritix.abba.extra.KEY");

				// Ensure the message was intended for this audio service
				if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
					// Allow pending downloads to be removed
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;

						// Ensure cache is saved if necessary
						saveCacheIfChanged();

						// Close notification
						stopForeground(true);
					}
				}
			}
		}
	}
}
