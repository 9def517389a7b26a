/*
 * Contract between the audio cache service and its bound clients. Every per-entry call names the
 * entry by its source uri; the calls cover progress, status and size updates, starting and
 * cancelling downloads, lookups, and selecting or merging the cache file in use.
 */
package com.miritix.abba;

import android.app.PendingIntent;

// What a bound client may ask of the audio cache service
//
public interface AudioCacheController {
	void setItemProgress(String fromUri, int progress, CacheItem.CacheItemStatus status);
	void setItemStatus(String fromUri, CacheItem.CacheItemStatus status);
	void setItemSize(String fromUri, int size);
	void setItemComplete(String fromUri, boolean complete);
	boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);
	String getCacheDirectory();
	void cancelDownload(String fromUri);
	boolean deleteItem(String fromUri);
	CacheItem getCacheItem(String fromUri);
	boolean hasItem(String fromUri);
	boolean isItemCached(String fromUri);
	String getItemPath(String fromUri);
	String getItemFileName(String fromUri);
	void selectCurrentFile(String fileName);
	void mergeAndDeleteFile(String fileName);
}
