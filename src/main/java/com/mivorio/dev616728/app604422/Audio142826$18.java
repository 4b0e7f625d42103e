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
		Audio142826.collapseRefreshAction(owner);
		// The buttons are refreshed before showingTrackInfo is set, so they see its previous
		// value.
		Audio142826.updateTrackInfoButtons(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio142826.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
