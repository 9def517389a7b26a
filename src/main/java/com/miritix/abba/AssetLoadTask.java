/*
 * Task that reads a track's tags from an asset descriptor with MediaMetadataRetriever and passes
 * the resulting TrackInfo, or null, to a TrackInfoListener.
 */
package com.miritix.abba;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track packed in the app's assets, from the descriptor the screen opened. */
public class AssetLoadTask extends InfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	public AssetLoadTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because an asset descriptor points into the packed
			// APK rather than at a file of its own.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return TrackInfoFetchTask.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on success and on failure alike, and the descriptor is closed here, so the
			// caller must not use it afterwards.
			TrackInfoFetchTask.release(retriever);
			try {
				descriptor.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
