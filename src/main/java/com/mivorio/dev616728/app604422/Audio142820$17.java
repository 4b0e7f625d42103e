/*
 * Fills the owner's track-info fields from the item and an optional TrackInfo, sets
 * showingTrackInfo, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev616728.app604422;

final class Audio142820$17 implements InfoCallback {
	final Audio142820 owner;
	final AudioItem item; 

	Audio142820$17(final Audio142820 audio142820, final AudioItem audioItem) {
		owner = audio142820;
		item = audioItem;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTitle= item.title;
		// With a null TrackInfo these fields are set to empty strings, so values from an earlier
		// track are not shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		// Show track Info
		owner.showDialog(2);
	}
}
