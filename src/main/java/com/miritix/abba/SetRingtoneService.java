/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * asset folder and sound type from the extras, and copy streams the file into a new MediaStore
 * audio entry. The entry's uri then becomes the system default for that type. Any Exception from
 * either step becomes the ERROR broadcast instead.
 */
package com.miritix.abba;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset under the playlist folder, or a remote file) to the public folder of
 * its sound type, registered in MediaStore as that type, and makes it the type's default sound.
 * Answers with the local broadcast RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.miritix.abba.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.miritix.abba.SetRingtoneService.AUDIO_FOLDER");
		// Without the extra, the sound is set as the phone ringtone.
		int type = intent.getIntExtra("com.miritix.abba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
			result = new Intent("com.miritix.abba.SetRingtoneService.RINGTONE_SET");
		} catch (Exception e) {
			result = new Intent("com.miritix.abba.SetRingtoneService.ERROR");
			// String.valueOf turns a null message into the text "null", so the extra is always
			// present.
			result.putExtra("com.miritix.abba.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Copies the track into a new MediaStore entry of the type's public folder; returns its uri. */
	private Uri copy(AudioItem item, String folder, int type) throws IOException {
		// Remote items are fetched by URL. Local ones are asset paths, prefixed by the folder
		// unless it is null or empty: folder "audio" and uri "tone2.ogg" open "audio/tone2.ogg".
		InputStream in = item.isRemote() ? new URL(item.uri).openStream()
				: getAssets().open(folder == null || "".equals(folder) ? item.uri : folder + "/" + item.uri);
		try {
			// Notification and alarm types get their own public folders; any other type, ringtone
			// included, goes to Ringtones.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The file keeps the last path segment of the track's uri: a uri ending in
			// files/tone3.ogg is saved as tone3.ogg.
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type comes from the name's extension; an unknown extension leaves it null.
			values.put(MediaStore.MediaColumns.MIME_TYPE,
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
			// Exactly one of the three flags is true for each of the three known types; all three
			// are false for any other type.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// From API 29, MediaStore places the file by relative path instead of by a DATA file
			// path.
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
			} else {
				// before scoped storage the entry names the file itself
				File publicFolder = Environment.getExternalStoragePublicDirectory(directory);
				publicFolder.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(publicFolder, name).getAbsolutePath());
			}
			ContentResolver resolver = getContentResolver();
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// insert returns null when the provider refuses the row; stopping here keeps a null
			// uri from reaching openOutputStream and the default setting.
			if (uri == null) {
				throw new IOException("MediaStore did not take " + name);
			}
			OutputStream out = resolver.openOutputStream(uri);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				// The output is closed here and the input by the outer finally, on success and on
				// every failure after each was opened.
				out.close();
			}
			return uri;
		} finally {
			in.close();
		}
	}
}
