/*
 * Writes the cache map received in the intent to a private file on the IntentService worker
 * thread, in the format that AudioCacheLoader reads. It then broadcasts SAVED or ERROR with the
 * filename, to this package only.
 */
package com.mivorio.dev616728.app604422;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is given to a file in app-private storage.
 */
public class AudioCacheSaver extends IntentService {
	public static final String SAVED = "com.mivorio.dev616728.app604422.AudioCacheSaver.broadcast.SAVED";
	public static final String ERROR = "com.mivorio.dev616728.app604422.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cacheMap = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		Intent broadcast = new Intent(SAVED);
		try {
			// MODE_PRIVATE replaces any existing content of the file.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
			// close in finally flushes the buffer. Without it the buffered bytes would never reach
			// the file.
			try {
				cacheMap.writeTo(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Any IOException, including a string too long for writeUTF, gives ERROR. The file may
			// then be left partly written.
			broadcast.setAction(ERROR);
		}
		broadcast.setPackage(getPackageName());
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
