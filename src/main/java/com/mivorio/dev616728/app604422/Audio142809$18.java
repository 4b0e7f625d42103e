/*
 * Like the track-info callback given no info: closes dialog 3, stores the item's title and URI
 * with blank details, then opens dialog 2.
 */
package com.mivorio.dev616728.app604422;

final class Audio142809$18 implements Runnable {
	final Audio142809 outer;
	final AudioItem item;

	Audio142809$18(Audio142809 audio_142809, AudioItem audioitem) {
		super();
		outer = audio_142809;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackUrl = item.uri;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
