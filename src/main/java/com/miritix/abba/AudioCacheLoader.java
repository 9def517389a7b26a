/*
 * IntentService that loads one cache file on its worker thread, registers the resulting map with
 * AudioCacheService, and reports the outcome by local broadcast. Intents are handled one at a
 * time, so two loads never overlap.
 */
package com.miritix.abba;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads a cache file of the app's files dir into a map and registers it under the file's name
// (AudioCacheService.getCacheMap). Broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing
// MERGE_AND_DELETE.
//
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
		// AtomicFile.readFully also takes care of a backup left by an interrupted AtomicFile
		// write, so a half-written save is not parsed.
		byte[] data = new AtomicFile(context.getFileStreamPath(fileName)).readFully();
		return AudioCacheMap.fromJson(new String(data, "UTF-8"));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.miritix.abba.extra.FILENAME");
		String action = "com.miritix.abba.AudioCacheLoader.broadcast.LOADED";
		try {
			// The map is registered only when both reading and parsing succeed; on any failure the
			// registry stays as it was.
			AudioCacheService.registerCacheMap(fileName, read(this, fileName));
		} catch (FileNotFoundException ex) {
			action = "com.miritix.abba.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | JSONException | IllegalArgumentException ex) {
			action = "com.miritix.abba.AudioCacheLoader.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.miritix.abba.extra.FILENAME", fileName);
		// The request's flag is passed through unchanged, with false when it was absent.
		result.putExtra("com.miritix.abba.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.miritix.abba.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
