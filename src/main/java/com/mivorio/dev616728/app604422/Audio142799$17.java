/*
 * Receives track info for an item and fills the Audio142799 track fields from it before showing
 * the track-info dialog.
 */
package com.mivorio.dev616728.app604422;

final class Audio142799$17 implements InfoCallback {
	final Audio142799 audio;
	final AudioItem item;

	Audio142799$17(Audio142799 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	audio.removeDialog(Audio142799.DIALOG_GETTING_TRACK_INFO);
    	audio.collapseRefreshAction();
        audio.trackTitle = item.title;
    	// A null result still shows the dialog, with artist, album and year left blank.
    	if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
	    	audio.trackArtist = "";
	    	audio.trackAlbum = "";
	    	audio.trackYear = "";
		}
    	// The shoutcast text is cleared in both cases; the title and description come from the
    	// item, not from the track info.
    	audio.trackShoutcast = "";
    	audio.trackDescription = item.description;
        // The track fields are set before the dialog, so it shows the new values.
    	audio.infoShown = true;
		audio.showDialog(Audio142799.DIALOG_TRACK_INFO);
    }
}
