/*
 * Loads the saved audio cache map from the app's private files on the IntentService worker thread
 * and reports back by broadcast. The filename arrives as an intent extra, and
 * AudioCacheMap.readFrom fills a fresh map from that file. The broadcast carries the filename and
 * the map with action LOADED or ERROR, and it is limited to this package.
 */
package com.mivorio.dev616728.app604422;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from app-private storage and broadcasts the map. A file that does not exist
 * yet gives an empty map.
 */
public class AudioCacheLoader extends IntentService {
	public static final String LOADED = "com.mivorio.dev616728.app604422.AudioCacheLoader.broadcast.LOADED";
	public static final String ERROR = "com.mivorio.dev616728.app604422.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cacheMap = new AudioCacheMap();
		Intent broadcast = new Intent(LOADED);
		// A missing file is caught silently, so LOADED goes out with an empty map. A short file or
		// an unknown status name, where valueOf throws IllegalArgumentException, switches the
		// action to ERROR, and the map may then hold the entries read before the failure.
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			try {
				cacheMap.readFrom(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException | IllegalArgumentException e) {
			broadcast.setAction(ERROR);
		}
		// setPackage limits delivery to receivers inside this app.
		broadcast.setPackage(getPackageName());
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cacheMap);
		sendBroadcast(broadcast);
	}
}
