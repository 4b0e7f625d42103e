/*
 * Shows the track-info dialog for one item with only its title and description, clearing the other
 * fields after removing dialog 3; it sets the same values as Audio142806$17 does for a null
 * TrackInfo.
 */
package com.mivorio.dev616728.app604422;

final class Audio142806$18 implements Runnable {
	final Audio142806 outer;
	final AudioItem item;
	
	Audio142806$18(Audio142806 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
	
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
