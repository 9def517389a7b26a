/*
 * Static helper over the default SharedPreferences; it holds no state.
 */
package com.miritix.abba;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback preferences. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The player type the user chose, STREAM unless another is stored. */
	public static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException if the stored string names no PlayerType
		// constant.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
