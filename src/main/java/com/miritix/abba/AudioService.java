package com.miritix.abba;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a playlist with MediaPlayer. (Skeleton: the playback issue fills it.) */
public class AudioService extends Service {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	/** A playlist manager hands a (re)loaded playlist to the running service. */
	public static void onPlaylistLoaded(Playlist playlist) {
	}

	/** A playlist manager hands an expanded playlist to the running service. */
	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
