/*
 * Immutable value object built from a status page; callers read the counts from public fields and
 * the title through its getter.
 */
package com.miritix.abba;

/**
 * What a live stream's status page tells: stream status (0 offline), listener counts, bitrate
 * and the song now on air.
 */
public class StreamInfo {

	/**
	 * Shared sentinel: a separate instance with the same zero values does not match it by
	 * reference.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	public StreamInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// songTitle is whatever the caller passes, null included; only EMPTY is sure to hold an
		// empty string.
		this.songTitle = songTitle;
	}

	/** The one "no stream info" instance; the screens compare with it by reference. */
	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
