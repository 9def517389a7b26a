/*
 * IntentService that records one finished download in a cache file. It updates the registered map
 * when there is one, otherwise reads the file or starts a new map, then saves it with
 * AudioCacheSaver.write. The autoplay extras are echoed in the result broadcast unchanged,
 * whatever the outcome.
 */
package com.miritix.abba;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

// SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
// registered map, else the file's content) and saves that file. Broadcasts SAVED or ERROR with
// KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
//
public class AudioCacheUpdater extends IntentService {

	/**
	 * Differs from AudioCacheSaver's id, so both services can show their notifications at once.
	 */
	private static final int NOTIFICATION_ID = 0x5a7f;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.miritix.abba.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.miritix.abba.extra.KEY");
		String path = intent.getStringExtra("com.miritix.abba.extra.PATH");
		String action = "com.miritix.abba.AudioCacheUpdater.broadcast.SAVED";
		try {
			// Preferring the registered map makes the change visible to the running app as well as
			// in the file.
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
			if (cacheMap == null) {
				try {
					cacheMap = AudioCacheLoader.read(this, fileName);
				} catch (FileNotFoundException ex) {
					// A missing file is not an error here: a new map with the default size is
					// started and saved.
					cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// Path, cached flag and status are all set before saving, with the status last, so a
			// status listener already sees the new path.
			cacheMap.setPath(key, path);
			cacheMap.setCached(key, true);
			cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
			// A map read from the file is not registered, so in that case only the file gains the
			// update.
			AudioCacheSaver.write(this, fileName, cacheMap);
		} catch (IOException | JSONException | IllegalArgumentException ex) {
			action = "com.miritix.abba.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.miritix.abba.extra.AUDIO_CACHE_FILENAME", fileName);
		result.putExtra("com.miritix.abba.extra.KEY", key);
		result.putExtra("com.miritix.abba.extra.PATH", path);
		result.putExtra("com.miritix.abba.extra.AUTOPLAY",
			intent.getBooleanExtra("com.miritix.abba.extra.AUTOPLAY", false));
		result.putExtra("com.miritix.abba.extra.AUTOPLAY_INTENT",
			(PendingIntent) intent.getParcelableExtra("com.miritix.abba.extra.AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
