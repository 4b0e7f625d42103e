/*
 * Opens the uri with MediaMetadataRetriever and returns what readTags reads from it. Any
 * RuntimeException while setting the source or reading gives LoadResult.empty(). The retriever is
 * released in every case.
 */
package com.mivorio.dev616728.app604422;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its uri.
 */
public class RemoteInfoTask extends TaskBase<String> {

	public RemoteInfoTask(MetadataListener listener) {
		super(listener);
	}

	@Override
	protected LoadResult doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// This overload is for network uris; the header map is empty.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return LoadResult.empty();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
