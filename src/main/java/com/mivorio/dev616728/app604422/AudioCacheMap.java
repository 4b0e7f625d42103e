/*
 * Holds per-URI cache records of status, availability, file path and progress in a HashMap keyed
 * by source URI, and serializes them in one field order to a DataOutputStream for the file and to
 * a Parcel for intents. Getters never add entries: an unknown URI answers from CacheItem.empty().
 * Setters go through obtain, which creates a record on first write. Only setStatus calls the
 * listener, so setStatusWithProgress stores progress first and it is already in place when the
 * listener runs.
 */
package com.mivorio.dev616728.app604422;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev616728.app604422.CacheItem.ItemStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records in memory. It travels between the cache service and its loader and saver as a
 * Parcelable, and the saver writes it to a file. The listener is not parcelled.
 */
public class AudioCacheMap implements CacheManager, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheManager.Listener listener;

	public AudioCacheMap() {
	}

	/**
	 * Returns the URI's record, inserting a new CacheItem if none exists. It serves every setter
	 * and both readers, so a URI that appears twice in the input ends up as one entry whose later
	 * fields win.
	 */
	private CacheItem obtain(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isDownloaded(String fromUri) {
		// Goes through getItem, so an unknown URI reads the empty item's flag instead of
		// dereferencing null.
		return getItem(fromUri).available;
	}

	@Override
	public ItemStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	@Override
	public String getCacheFilePath(String fromUri) {
		return getItem(fromUri).filePath;
	}

	@Override
	public String getFileName(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		return Integer.toHexString(fromUri.hashCode()) + (name != null ? "-" + name : "");
	}

	@Override
	public String createFilePath(String fromUri) {
		return new File(getCachePath(), getFileName(fromUri)).getPath();
	}

	@Override
	public String getCachePath() {
		File directory = MivorioApplication.getAppContext().getExternalCacheDir();
		// Returns "" when the platform reports no external cache directory.
		return directory != null ? new File(directory, "audio").getPath() : "";
	}

	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public void setFilePath(String fromUri, String toPath) {
		obtain(fromUri).filePath = toPath;
	}

	@Override
	public void setStatus(String fromUri, ItemStatus status) {
		obtain(fromUri).status = status;
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		obtain(fromUri).progress = progress;
	}

	@Override
	public void setListener(CacheManager.Listener listener) {
		this.listener = listener;
	}

	@Override
	public void setAvailable(String fromUri, boolean available) {
		obtain(fromUri).available = available;
	}

	@Override
	public void setStatusWithProgress(String fromUri, int progress, ItemStatus status) {
		obtain(fromUri).progress = progress;
		setStatus(fromUri, status);
	}

	/**
	 * The format is an int count, then for each entry the key as UTF, the status name as UTF, a
	 * boolean, the path as UTF and the progress as an int. readFrom must read in the same order.
	 * writeUTF throws an IOException for strings over 65535 encoded bytes.
	 */
	void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeBoolean(item.available);
			out.writeUTF(item.filePath);
			out.writeInt(item.progress);
		}
	}

	/**
	 * Merges into the existing entries without clearing them first. A status name no longer in
	 * ItemStatus makes valueOf throw IllegalArgumentException.
	 */
	void readFrom(DataInputStream in) throws IOException {
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			CacheItem item = obtain(in.readUTF());
			item.status = ItemStatus.valueOf(in.readUTF());
			item.available = in.readBoolean();
			item.filePath = in.readUTF();
			item.progress = in.readInt();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.status.name());
			// Stored as 1 or 0 and read back as any non-zero value meaning true.
			dest.writeInt(item.available ? 1 : 0);
			dest.writeString(item.filePath);
			dest.writeInt(item.progress);
		}
	}

	/**
	 * Rebuilds the map in the same field order as writeToParcel. The listener is not restored, so
	 * a receiver must call setListener again.
	 */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap cacheMap = new AudioCacheMap();
			int count = source.readInt();
			for (int i = 0; i < count; i++) {
				CacheItem item = cacheMap.obtain(source.readString());
				item.status = ItemStatus.valueOf(source.readString());
				item.available = source.readInt() != 0;
				item.filePath = source.readString();
				item.progress = source.readInt();
			}
			return cacheMap;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
