/*
 * Reads the tags of one bundled asset through the opened file descriptor it receives and returns
 * readTags' result, or LoadResult.empty() when the retriever throws a RuntimeException.
 */
package com.mivorio.dev616728.app604422;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its opened file descriptor.
 */
public class AssetInfoTask extends TaskBase<AssetFileDescriptor> {

	public AssetInfoTask(MetadataListener listener) {
		super(listener);
	}

	@Override
	protected LoadResult doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length restrict reading to this asset's bytes within the file behind
			// the descriptor.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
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
