/*
 * Closes dialog 3, copies the item's title and URI plus the info's artist, album and genre into
 * the outer fields, sets showingTrackInfo, then opens dialog 2.
 */
package com.mivorio.dev616728.app604422;

final class Audio142809$17 implements InfoCallback {
	final Audio142809 outer;
	final AudioItem item;

	Audio142809$17(Audio142809 audio_142809, AudioItem audioitem) {
		super();
		outer = audio_142809;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.trackTitle = item.title;
		// A null result blanks the three fields, so values from an earlier track are not shown.
		if (trackinfo != null) {
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackGenre = trackinfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackUrl = item.uri;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
