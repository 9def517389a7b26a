/*
 * Holds one cache entry's status and progress as public fields, with copy() giving a detached
 * snapshot.
 */
package com.miritix.abba;

// One entry of an audio cache: the state of the cached copy of a track.
// fileName is the track's uri the entry is kept under.
//
public class CacheItem {

	public enum CacheItemStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public String fileName = "";
	public String path = "";
	public CacheItemStatus status = CacheItemStatus.NONE;
	public boolean complete;
	public int progress;
	public int size;

	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Every field is a primitive, a String or an enum, so setting fields on the copy never changes
	 * this item.
	 */
	final CacheItem copy() {
		CacheItem item = new CacheItem();
		item.fileName = fileName;
		item.path = path;
		item.status = status;
		item.complete = complete;
		item.progress = progress;
		item.size = size;
		return item;
	}
}
