/*
 * Runs a MediaMetadataRetriever on the first url in the background and passes its tags, or null,
 * to the listener from onPostExecute on the UI thread. The static read and release helpers work on
 * any retriever.
 */
package com.miritix.abba;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track file. */
public class TrackInfoFetchTask extends InfoTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	public TrackInfoFetchTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Sends an empty header map with the request. An unreadable source throws a
			// RuntimeException, which yields null, the same result as a file with no tags.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on every path, so the retriever is freed even after a failure.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}

	/** The artist, album and year tags of the retriever's source; null when it has none. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (artist == null && album == null && year == null) {
			return null;
		}
		return new TrackInfo(artist, album, year);
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// A failing release is ignored, so it never replaces the result or an exception
			// already under way.
			retriever.release();
		} catch (Exception e) {
			// nothing held
		}
	}
}
