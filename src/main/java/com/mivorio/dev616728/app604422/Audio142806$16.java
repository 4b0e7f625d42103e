/*
 * Callback bound to one AudioItem: a loaded result goes with that item to the outer object's
 * showTrackInfo, and for error codes -3 and -1 the HTML is kept in lastBadHtml.
 */
package com.mivorio.dev616728.app604422;

final class Audio142806$16 implements Callbacks.Callback {
	final Audio142806 outer;
	final AudioItem item;
	
	Audio142806$16(Audio142806 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Any other error code is ignored.
		switch(errorCode) {
			case -3:
			case -1:
				outer.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
