/*
 * Status values in three phases, loading, expanding and saving, each an in-progress state followed
 * by its outcomes.
 */
package com.miritix.abba;

/** What a playlist manager is doing or last did; kept in its prefs and sent with its broadcasts. */
public enum PlaylistManagerStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
