/*
 * Wraps one MediaPlayer with a fixed seekable flag. Callers ask supports(SEEK_TO) first; seekTo
 * itself forwards the position without checking the flag.
 */
package com.mivorio.dev616728.app604422;

import android.media.MediaPlayer;

/**
 * Wraps the active player. A live stream cannot seek.
 */
public class PlaybackController {
	public enum MediaAction {
		SEEK_TO
	}

	private final MediaPlayer player;
	private final boolean seekable;

	PlaybackController(MediaPlayer player, boolean seekable) {
		this.player = player;
		this.seekable = seekable;
	}

	public boolean supports(MediaAction action) {
		return action == MediaAction.SEEK_TO && seekable;
	}

	public void seekTo(int position) {
		player.seekTo(position);
	}
}
