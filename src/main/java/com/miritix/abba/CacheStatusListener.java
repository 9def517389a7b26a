/*
 * A single callback method, given a track uri and its new status.
 */
package com.miritix.abba;

// Told of each change of a cache item's status
//
public interface CacheStatusListener {
	void onStatusChange(String fromUri, CacheItem.CacheItemStatus newStatus);
}
