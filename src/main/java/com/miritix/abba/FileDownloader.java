/*
 * Runs each download request on the IntentService worker thread, one at a time, while cancels are
 * recorded at once on the main thread in a shared concurrent map keyed by cache file name and uri.
 * A request first checks that map, then skips the fetch when the target exists; otherwise it
 * streams the reply into a ".part" file beside the target and renames it once complete. Every
 * outcome goes out as a local broadcast carrying the request's identifying extras.
 */
package com.miritix.abba;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads FROM_URI to TO_PATH over HTTP(S), one request after another.
// The request is sent with ACCEPT_HEADER; a reply whose type is in UNACCEPTABLE_MIME_TYPES is an
// error. Without OVERWRITE a file already at TO_PATH counts as downloaded. The CANCEL action
// cancels the downloads of FROM_URI for AUDIO_CACHE_FILENAME requested before its TIMESTAMP.
// Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR with FROM_URI, TO_PATH,
// AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
//
public class FileDownloader extends IntentService {

	private static final String CANCEL = "com.miritix.abba.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.miritix.abba.FileDownloader.broadcast.";

	// Cancel time by cache file name and uri
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A missing extra appears as "null" in the key, so requests that both lack it share one key.
	 */
	private static String cancelKey(Intent intent) {
		return intent.getStringExtra("com.miritix.abba.extra.AUDIO_CACHE_FILENAME") + "\n"
			+ intent.getStringExtra("com.miritix.abba.extra.FROM_URI");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel takes effect at once, not after the downloads queued before it
		if (intent != null && CANCEL.equals(intent.getAction())) {
			// Without a TIMESTAMP the cancel uses the current time, so it covers every request
			// stamped earlier.
			cancelTimes.put(cancelKey(intent),
				intent.getLongExtra("com.miritix.abba.extra.TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent intent) {
		Long cancelTime = cancelTimes.get(cancelKey(intent));
		// Example: a cancel at 2000 stops requests stamped 1500 or 2000 but not 2500; a request
		// with no TIMESTAMP counts as 0, so any cancel for its key stops it.
		return cancelTime != null
			&& cancelTime >= intent.getLongExtra("com.miritix.abba.extra.TIMESTAMP", 0);
	}

	private void broadcast(Intent request, String name, Intent result) {
		// The name becomes the action suffix, such as BROADCAST + "PROGRESS".
		result.setAction(BROADCAST + name);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.miritix.abba.extra.FROM_URI",
			request.getStringExtra("com.miritix.abba.extra.FROM_URI"));
		result.putExtra("com.miritix.abba.extra.TO_PATH",
			request.getStringExtra("com.miritix.abba.extra.TO_PATH"));
		result.putExtra("com.miritix.abba.extra.AUDIO_CACHE_FILENAME",
			request.getStringExtra("com.miritix.abba.extra.AUDIO_CACHE_FILENAME"));
		result.putExtra("com.miritix.abba.extra.AUTOPLAY",
			request.getBooleanExtra("com.miritix.abba.extra.AUTOPLAY", false));
		result.putExtra("com.miritix.abba.extra.AUTOPLAY_INTENT",
			(PendingIntent) request.getParcelableExtra("com.miritix.abba.extra.AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL intent reaching the queue has already done its work in onStartCommand.
		if (intent == null || CANCEL.equals(intent.getAction())) {
			return;
		}
		if (isCancelled(intent)) {
			broadcast(intent, "CANCELLED", new Intent());
			return;
		}
		broadcast(intent, "DOWNLOADING", new Intent());

		File target = new File(intent.getStringExtra("com.miritix.abba.extra.TO_PATH"));
		if (target.exists() && !intent.getBooleanExtra("com.miritix.abba.extra.OVERWRITE", false)) {
			broadcast(intent, "DOWNLOADED", new Intent());
			return;
		}
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(
				intent.getStringExtra("com.miritix.abba.extra.FROM_URI")).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra("com.miritix.abba.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any 2xx code passes: 206 gives 2, while 304 gives 3 and fails.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable =
				intent.getStringArrayListExtra("com.miritix.abba.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg" before
			// the lookup.
			if (type != null && unacceptable != null && unacceptable.contains(
				type.split(";")[0].trim().toLowerCase(Locale.US)
			)) {
				throw new IOException("Unacceptable MIME type " + type);
			}
			// getContentLength gives -1 when the length is unknown, and that -1 goes out as
			// TOTAL_BYTES.
			long total = connection.getContentLength();
			long done = 0;
			long lastProgress = 0;
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					// The cancel map is checked before each chunk is written, so a cancel stops
					// the download within one 16 KB read.
					if (isCancelled(intent)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// At most one PROGRESS broadcast goes out per 250 ms; because lastProgress
					// starts at 0, the first chunk always sends one.
					if (now - lastProgress >= 250) {
						lastProgress = now;
						broadcast(intent, "PROGRESS", new Intent()
							.putExtra("com.miritix.abba.extra.PROGRESS_BYTES", done)
							.putExtra("com.miritix.abba.extra.TOTAL_BYTES", total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A cancel drops the partial file; otherwise an existing target is deleted before the
			// rename, so the target is replaced only once the whole body is in the .part file.
			if (cancelled) {
				part.delete();
				broadcast(intent, "CANCELLED", new Intent());
			} else if ((!target.exists() || target.delete()) && part.renameTo(target)) {
				broadcast(intent, "DOWNLOADED", new Intent());
			} else {
				throw new IOException("Unable to write " + target);
			}
		} catch (IOException ex) {
			// Timeouts, HTTP failures, refused types and write failures all land here, dropping
			// the partial file and broadcasting ERROR with the exception text.
			part.delete();
			broadcast(intent, "ERROR", new Intent()
				.putExtra("com.miritix.abba.extra.ERROR_MESSAGE", ex.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
