/*
 * Always returns STREAM, whatever the context.
 */
package com.mivorio.dev616728.app604422;

import android.content.Context;

public class PodcastPreferences {
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
