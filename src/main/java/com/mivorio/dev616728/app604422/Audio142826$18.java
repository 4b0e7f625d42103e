/*
 * Shows the track-info dialog for one item with only the item's own title and description,
 * blanking artist, album, year and shoutcast, the same fields the null-info path of Audio142826$17
 * sets.
 */
package com.mivorio.dev616728.app604422;

final class Audio142826$18 implements Runnable {
	final Audio142826 owner;
	final AudioItem item;

	Audio142826$18(Audio142826 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3: searching, dialog 2: track info
		owner.removeDialog(3);
		owner.collapseRefreshAction();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
