package com.mivorio.dev616728.app604422;

/**
 * One cache record: the download and playback status, whether the cached file is there, its path
 * and the stored playback position.
 */
public class CacheItem {
	public enum ItemStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public ItemStatus status = ItemStatus.NONE;
	public boolean available;
	public String filePath = "";
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
