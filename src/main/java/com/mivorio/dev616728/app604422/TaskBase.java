package com.mivorio.dev616728.app604422;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks. The result goes to the listener; a cancelled task reports
 * nothing.
 */
public abstract class TaskBase<Params> extends AsyncTask<Params, Void, LoadResult> {
	private final MetadataListener listener;

	protected TaskBase(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		if (listener != null) {
			listener.onMetadataLoaded(result);
		}
	}

	/**
	 * The title, artist, album and year tags, with the bitrate tag in kbps. A track without a
	 * title tag gives LoadResult.empty().
	 */
	static LoadResult readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		if (title == null) {
			return LoadResult.empty();
		}
		LoadResult result = new LoadResult(title);
		result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (bitrate != null) {
			result.bitrate = Integer.parseInt(bitrate) / 1000;
		}
		return result;
	}
}
