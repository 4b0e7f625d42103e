/*
 * Shows track info without TrackInfo: it copies the item's title and description, clears artist,
 * album, year and shoutcast, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev616728.app604422;

final class Audio142820$18 implements Runnable {
	final Audio142820 owner;
	final AudioItem item;
	
	Audio142820$18(final Audio142820 audio142820, final AudioItem audioItem) {
		owner = audio142820;
		item = audioItem;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTitle= item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		// Show track Info
		owner.showDialog(2);
	}
}
