/*
 * Least-recently-used map of cache entries keyed by source uri. It is backed by an access-ordered
 * LinkedHashMap whose removeEldestEntry deletes the evicted entry's file and notifies
 * deleteCallback. Setters create a missing entry under the map's lock; getItem returns
 * CacheItem.empty() for an unknown uri. Status changes are reported to statusListener after the
 * lock is released. toJson and fromJson convert to and from a JSON array of entry objects for the
 * saver and the loader.
 */
package com.miritix.abba;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

// The entries of an audio cache, keyed by the track's uri. It holds at most maxSize entries:
// the least recently used one is dropped beyond that, and its cached file deleted.
// AudioCacheSaver writes it to a file in the app's files dir and AudioCacheLoader reads it back.
//
public class AudioCacheMap {

	public interface CacheDeleteCallback {
		void onDeleted(String fromUri, String toPath, boolean fileDeleted);
	}

	/**
	 * Built with maxSize 0, so it has no room to keep entries.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public CacheStatusListener statusListener;
	public CacheDeleteCallback deleteCallback;

	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, CacheDeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
		// The true argument selects access order, so every get and put moves the entry to the end
		// and the eldest is the least recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Example: with maxSize 2 holding A and B, putting C makes the size 3, so
				// whichever of A and B was used least recently is removed.
				if (size() <= maxSize) {
					return false;
				}
				String path = eldest.getValue().path;
				// Only an existing file is deleted and reported; an entry with an empty path is
				// just dropped, with no callback.
				if (path.length() > 0 && new File(path).exists()) {
					boolean deleted = new File(path).delete();
					if (AudioCacheMap.this.deleteCallback != null) {
						AudioCacheMap.this.deleteCallback.onDeleted(eldest.getKey(), path, deleted);
					}
				}
				return true;
			}
		};
	}

	/**
	 * Creates the entry when missing, with fileName set to the uri itself, so every setter adds
	 * the uri and may evict the oldest entry.
	 */
	private CacheItem entry(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			item.fileName = fromUri;
			items.put(fromUri, item);
		}
		return item;
	}

	public final void setStatus(String fromUri, CacheItem.CacheItemStatus status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = entry(fromUri);
			// The listener hears only real changes; setting the same status twice reports once.
			changed = item.status != status;
			item.status = status;
		}
		// Called after the lock is released, so the listener runs without holding the map.
		if (changed && statusListener != null) {
			statusListener.onStatusChange(fromUri, status);
		}
	}

	public final void setProgress(String fromUri, int progress, CacheItem.CacheItemStatus status) {
		synchronized (this) {
			// Progress is written first; the status change, with its listener call, follows
			// through setStatus.
			entry(fromUri).progress = progress;
		}
		setStatus(fromUri, status);
	}

	public final synchronized void setSize(String fromUri, int size) {
		entry(fromUri).size = size;
	}

	public final synchronized void setCached(String fromUri, boolean cached) {
		entry(fromUri).complete = cached;
	}

	public final synchronized void setPath(String fromUri, String path) {
		entry(fromUri).path = path;
	}

	public final synchronized boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	public final synchronized CacheItem getItem(String fromUri) {
		// items.get counts as a use in access order, so reading an entry also protects it from
		// eviction.
		CacheItem item = items.get(fromUri);
		// An unknown uri gives CacheItem.empty() instead of null, so the getters below always have
		// an item to read.
		return item != null ? item.copy() : CacheItem.empty();
	}

	public final CacheItem.CacheItemStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	public final boolean isCached(String fromUri) {
		return getItem(fromUri).complete;
	}

	public final String getPath(String fromUri) {
		return getItem(fromUri).path;
	}

	public final String getFileName(String fromUri) {
		return getItem(fromUri).fileName;
	}

	// Folder of the cached audio files, in the app's cache dir
	public final String getDirectory() {
		return new File(NetworkState.application().getCacheDir(), "audio").getAbsolutePath();
	}

	// A path in the cache folder that is the same for the same uri
	public final String createPath(String fromUri) {
		String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
	}

	// The other map's entries are taken in, replacing this map's entries for the same uri
	public final void merge(AudioCacheMap other) {
		// Entries are gathered while holding only other's lock, then put in while holding only
		// this map's lock, so the two locks are never held together.
		Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
				copies.put(e.getKey(), e.getValue().copy());
			}
		}
		synchronized (this) {
			// putAll goes through put, so merged entries count as recent uses and can evict this
			// map's oldest entries beyond maxSize.
			items.putAll(copies);
		}
	}

	final synchronized String toJson() throws JSONException {
		JSONArray array = new JSONArray();
		// Written in iteration order, least recently used first, so fromJson rebuilds the same
		// recency order.
		for (CacheItem item : items.values()) {
			array.put(new JSONObject()
				.put("fileName", item.fileName)
				.put("path", item.path)
				.put("status", item.status.name())
				.put("complete", item.complete)
				.put("progress", item.progress)
				.put("size", item.size));
		}
		return array.toString();
	}

	static AudioCacheMap fromJson(String json) throws JSONException {
		// A loaded map always gets the default size and no delete callback; when the file holds
		// more entries than that size, only the newest are kept.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			// fileName serves as the key; entry() also sets the item's fileName to that same
			// string.
			CacheItem item = map.entry(o.getString("fileName"));
			item.path = o.getString("path");
			// A missing field throws JSONException and an unknown status throws
			// IllegalArgumentException; both reach the caller.
			item.status = CacheItem.CacheItemStatus.valueOf(o.getString("status"));
			item.complete = o.getBoolean("complete");
			item.progress = o.getInt("progress");
			item.size = o.getInt("size");
		}
		return map;
	}
}
