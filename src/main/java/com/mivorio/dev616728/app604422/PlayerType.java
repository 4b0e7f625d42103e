/*
 * STREAM is the only constant; PodcastPreferences always returns it.
 */
package com.mivorio.dev616728.app604422;

public enum PlayerType {
	STREAM
}
