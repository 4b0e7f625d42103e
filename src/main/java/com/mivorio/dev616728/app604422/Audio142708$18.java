/*
 * Runnable that removes dialog 3, takes the title and description from the item, sets artist,
 * album, year and shoutcast to empty strings, marks showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev616728.app604422;

final class Audio142708$18
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio142708 audio;
	final AudioItem item;

	Audio142708$18(Audio142708 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
}
