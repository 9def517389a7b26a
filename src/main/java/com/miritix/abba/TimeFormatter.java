/*
 * Stateless helper; integer division drops partial seconds, so 1999 ms formats as "0:01".
 */
package com.miritix.abba;

import java.util.Locale;

/** Playback times as text. */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss", or "h:mm:ss" from an hour on: 61000 gives "1:01". */
	public static String format(long millis) {
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		if (hours > 0) {
			// 3725000 ms is 3725 s: 1 h, 62 min mod 60 = 2, and 5 s, giving "1:02:05".
			return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
