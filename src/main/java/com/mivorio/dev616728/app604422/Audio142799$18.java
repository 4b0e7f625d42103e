/*
 * Shows the track-info dialog for an item without any looked-up details: it dismisses the progress
 * dialog, keeps only the item's title and description, and blanks every other track field.
 */
package com.mivorio.dev616728.app604422;

final class Audio142799$18 implements Runnable {
	final Audio142799 audio;
	final AudioItem item;

	Audio142799$18(Audio142799 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

	@Override
	public final void run() {
        audio.removeDialog(Audio142799.DIALOG_GETTING_TRACK_INFO);
        audio.collapseRefreshAction();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.infoShown = true;
        audio.showDialog(Audio142799.DIALOG_TRACK_INFO);
    }
}
