/*
 * Takes the track info found for one item, closes the searching dialog and fills the owner's
 * track-info fields, then shows the track-info dialog. A null info blanks artist, album and year,
 * while the title and description always come from the item.
 */
package com.mivorio.dev616728.app604422;

final class Audio142826$17 implements InfoCallback {
	
	final Audio142826 owner;
	final AudioItem item;

	Audio142826$17(Audio142826 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// dialog 3: searching, dialog 2: track info
		owner.removeDialog(3);
		owner.collapseRefreshAction();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Set before showDialog so the owner knows the dialog is on screen.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
