package com.mivorio.dev616728.app604422;

/**
 * Stream metadata as the SHOUTcast /7.html page gives it, or a file's tags. empty() stands for
 * "no data" and is compared by reference.
 */
public class LoadResult {
	private static final LoadResult EMPTY = new LoadResult("");

	private final String title;
	public int currentListeners;
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int listenerLimit;
	public int bitrate;
	public String artist;
	public String album;
	public String year;

	public LoadResult(String title) {
		this.title = title;
	}

	public static LoadResult empty() {
		return EMPTY;
	}

	public String getTitle() {
		return title != null ? title : "";
	}
}
