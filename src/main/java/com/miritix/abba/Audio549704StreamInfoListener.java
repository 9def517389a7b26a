/*
 * Download listener for Audio549704. Stream info is handed to showTrackInfo together with the item
 * given at construction.
 */
package com.miritix.abba;

final class Audio549704StreamInfoListener implements DownloadTask.Listener {

	final Audio549704		audio;

	final AudioItem item;

	Audio549704StreamInfoListener(final Audio549704 activity, final AudioItem item) {
		audio = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		audio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onResult(String uri, int code) {
		// remember the stream whose status page could not be read or was not a status line
		if ((code == -3) || (code == -1)) {
			// Holds only the most recent such uri; other codes leave it unchanged.
			audio.lastBadStatusUri = uri;
		}
	}
}
