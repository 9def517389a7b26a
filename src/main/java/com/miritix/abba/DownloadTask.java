/*
 * Fetches a stream's status page on the AsyncTask worker thread, strips its markup and parses the
 * seven fields into a StreamInfo. doInBackground records the uri and an error code in fields, and
 * onPostExecute then hands them to the listener on the main thread, the result code first and the
 * info second.
 */
package com.miritix.abba;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, "<stream>/7.html": one comma separated line inside html
 * with current listeners, stream status, peak, max, unique listeners, bitrate and song title.
 */
public class DownloadTask extends InfoTask<String, StreamInfo> {

	public interface Listener {
		/** The stream's info, or StreamInfo.empty() when there is none. */
		void onStreamInfo(StreamInfo streamInfo);

		/** 0 when read, -1 when the page could not be read, -3 when it is not a status line. */
		void onResult(String uri, int code);
	}

	private final Listener listener;
	private String uri;
	/**
	 * Stays 0 unless the read or the parse fails.
	 */
	private int code;

	public DownloadTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		uri = uris[0];
		String page;
		try {
			page = read(uri);
		} catch (IOException e) {
			code = -1;
			return null;
		}
		// Example: "<body>3,1,10,100,5,128,Song, Title</body>" loses its tags and splits into 3,
		// 1, 10, 100, 5, 128 and "Song, Title"; the limit of 7 keeps commas inside the title.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			// Fewer than seven fields, or a non-number among the first six, ends in code -3.
			if (fields.length == 7) {
				return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
						Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
						Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
			}
		} catch (NumberFormatException e) {
			// not a status line
		}
		code = -3;
		return null;
	}

	private static String read(String uri) throws IOException {
		// A trailing slash is dropped so the page path never gets a double slash.
		String base = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/7.html").openConnection();
		// stream servers send the page, not the stream, to a browser
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder page = new StringBuilder();
			for (String line; (line = reader.readLine()) != null; ) {
				page.append(line);
			}
			reader.close();
			return page.toString();
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(StreamInfo streamInfo) {
		listener.onResult(uri, code);
		listener.onStreamInfo(streamInfo != null ? streamInfo : StreamInfo.empty());
	}
}
