/*
 * Runnable that ends Audio549704's track-info wait with an error toast; the trackInfo fields and
 * showingTrackInfo are left untouched.
 */
package com.miritix.abba;

import android.widget.Toast;

final class Audio549704TrackInfoError implements Runnable {

	final Audio549704		audio;

	Audio549704TrackInfoError(final Audio549704 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of dialog 2.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
