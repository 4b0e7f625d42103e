package com.mivorio.dev616728.app604422;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The conditions for caching: the cache lives on external storage, and queued downloads need a
 * network.
 */
public final class CachePolicy {
	private CachePolicy() {
	}

	/**
	 * Files can be written to and deleted from the cache.
	 */
	public static boolean isAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Cached files can be read, so a missing file really is gone.
	 */
	public static boolean isStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Queued downloads are started again while a network is connected.
	 */
	public static boolean isAutoDownloadEnabled() {
		ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
