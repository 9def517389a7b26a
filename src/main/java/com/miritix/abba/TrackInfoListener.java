/*
 * Callback for TrackInfoFetchTask, invoked from its onPostExecute.
 */
package com.miritix.abba;

public interface TrackInfoListener {
	/** The track's tags, or null when it has none. */
	void onTrackInfo(TrackInfo trackInfo);
}
