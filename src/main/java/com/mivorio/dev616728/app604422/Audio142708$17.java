/*
 * Callback that removes dialog 3 and fills the owner's track-info fields before showing dialog 2.
 * Title and description come from the item. Artist, album and year come from the TrackInfo, or
 * become empty strings when it is null. The shoutcast field is always cleared.
 */
package com.mivorio.dev616728.app604422;

final class Audio142708$17
	implements InfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio142708 audio;
	final AudioItem item;

	Audio142708$17(Audio142708 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
}
