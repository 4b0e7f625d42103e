/*
 * Fills the outer object's track-info fields for one item from a TrackInfo result, using empty
 * strings for artist, album and year when the result is null, then removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev616728.app604422;

final class Audio142806$17 implements InfoCallback {
	final Audio142806 outer;
	final AudioItem item;
	
	Audio142806$17(Audio142806 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;

		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// The shoutcast field is cleared in both cases, and the description always comes from the
		// item.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
