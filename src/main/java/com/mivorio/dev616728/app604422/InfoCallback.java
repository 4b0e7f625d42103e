package com.mivorio.dev616728.app604422;

/**
 * Receives a track's tags; null when it has none.
 */
public interface InfoCallback {
	void onTrackInfo(TrackInfo info);
}
