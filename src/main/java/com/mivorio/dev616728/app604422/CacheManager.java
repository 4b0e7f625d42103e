/*
 * Interface to the cache records, keyed by each item's source URI: queries give presence, status,
 * downloaded state and file paths, setters change status, progress, path and availability, and one
 * Listener hears status changes. AudioService uses isDownloaded and getCacheFilePath to play a
 * cached copy instead of streaming.
 */
package com.mivorio.dev616728.app604422;

import com.mivorio.dev616728.app604422.CacheItem.ItemStatus;

/**
 * The cache records, keyed by the source URI of each item.
 */
public interface CacheManager {
	interface Listener {
		void onStatusChanged(String fileName, ItemStatus status);
	}

	boolean hasItem(String fromUri);
	boolean isDownloaded(String fromUri);
	ItemStatus getStatus(String fromUri);
	String getCacheFilePath(String fromUri);
	String getFileName(String fromUri);
	String createFilePath(String fromUri);
	String getCachePath();
	CacheItem getItem(String fromUri);
	void setFilePath(String fromUri, String toPath);
	void setStatus(String fromUri, ItemStatus status);
	void setProgress(String fromUri, int progress);
	void setListener(Listener listener);
	void setAvailable(String fromUri, boolean available);
	void setStatusWithProgress(String fromUri, int progress, ItemStatus status);
}
