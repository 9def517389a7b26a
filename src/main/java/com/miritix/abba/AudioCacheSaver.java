/*
 * IntentService that saves a registered cache map to its file through AtomicFile, runs in the
 * foreground while it works, and reports by local broadcast. It also provides the startForeground
 * and write helpers that AudioCacheUpdater reuses.
 */
package com.miritix.abba;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

// Writes the cache map registered under FILENAME to that file in the app's files dir.
// Broadcasts SAVED, CANCELLED (no map is registered under the name) or ERROR.
//
public class AudioCacheSaver extends IntentService {

	/**
	 * Differs from AudioCacheUpdater's id, so each service posts its own notification.
	 */
	private static final int NOTIFICATION_ID = 0x5a7e;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// The services started with startForegroundService show this while they work
	static void startForeground(Service service, int id) {
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
	}

	static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException, JSONException {
		AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
		// The map is turned into JSON before startWrite, so a JSONException leaves the file
		// untouched.
		byte[] data = cacheMap.toJson().getBytes(Charset.forName("UTF-8"));
		FileOutputStream out = file.startWrite();
		try {
			out.write(data);
			// finishWrite puts the new content in place of the old in one step; a failure before
			// it leaves the previous file readable.
			file.finishWrite(out);
		} catch (IOException ex) {
			// failWrite discards the partial output and keeps the old file before the error is
			// passed on.
			file.failWrite(out);
			throw ex;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Called at once in onCreate, because a service started with startForegroundService must
		// enter the foreground soon after it starts or the system stops it.
		startForeground(this, NOTIFICATION_ID);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.miritix.abba.extra.FILENAME");
		String action = "com.miritix.abba.AudioCacheSaver.broadcast.SAVED";
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		if (cacheMap == null) {
			// With no map registered there is nothing to save, so this is reported as CANCELLED
			// rather than as an error.
			action = "com.miritix.abba.AudioCacheSaver.broadcast.CANCELLED";
		} else {
			try {
				write(this, fileName, cacheMap);
			} catch (IOException | JSONException ex) {
				action = "com.miritix.abba.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.miritix.abba.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
