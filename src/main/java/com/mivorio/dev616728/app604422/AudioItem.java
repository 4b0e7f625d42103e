/*
 * Describes one playable track, and its TrackType decides what may be done with it. Only FILE is
 * downloadable, only ASSET cannot be shared by URL, and STREAM alone counts as live. Two items
 * match when their uri and source are equal, and a null uri never matches. Items cross process
 * boundaries as Parcelables, written and read in a fixed field order.
 */
package com.mivorio.dev616728.app604422;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track. The uri is a path under the playlist's asset folder for an asset, else an http(s)
 * URL.
 */
public class AudioItem implements Parcelable {
	/**
	 * The words of the _track_types arrays.
	 */
	public enum TrackType {
		ASSET, FILE, STREAM, PODCAST;

		public static TrackType fromName(String name) {
			// Trims and uppercases with Locale.US, so " stream " gives STREAM whatever the device
			// locale. An unknown word throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	/**
	 * Its uri is null, so isSameAs is false for it against any item, itself included.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.FILE);

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public TrackType source;

	public AudioItem(String uri, String title, String description, TrackType source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Accepts nulls on both sides. isSameAs itself needs a non-null argument whenever uri is set.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && b != null && a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		return uri != null && uri.equals(other.uri) && source == other.source;
	}

	public boolean isUrlShareable() {
		return source != TrackType.ASSET;
	}

	public boolean isDownloadable() {
		return source == TrackType.FILE;
	}

	public boolean isAsset() {
		return source == TrackType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order here must match the reads in createFromParcel.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The three strings are read into uri, title and description because Java evaluates
			// arguments left to right, matching the write order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
