/*
 * Supplies a delete-result listener with an empty callback, so the background delete of a merged
 * cache file ignores whether it succeeded.
 */
package com.miritix.abba;

final class EmptyDeleteResultListener implements FileDeleteTask.DeleteResultListener {
	final AudioCacheService service;
	final String path;
	EmptyDeleteResultListener(AudioCacheService service, String path) {
		this.service = service;
		this.path = path;
	}
	@Override
	public final void onDeleteResult(boolean deleted) {}
}
