package com.mivorio.dev616728.app604422;

/**
 * Receives the result of a track-info task on the main thread: LoadResult.empty() when nothing
 * could be read.
 */
public interface MetadataListener {
	void onMetadataLoaded(LoadResult result);
}
