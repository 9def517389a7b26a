/*
 * An enum with one constant; STREAM is its only possible value.
 */
package com.miritix.abba;

/** How the player gets a track: STREAM plays it from its uri. */
public enum PlayerType {
	STREAM
}
