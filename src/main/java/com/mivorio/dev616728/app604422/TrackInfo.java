/*
 * Holds a track's artist, album, year and genre as public strings.
 */
package com.mivorio.dev616728.app604422;

public class TrackInfo {
	public String artist;
	public String album;
	public String year;
	public String genre;
}
