/*
 * Callback for one AudioItem: a loaded result goes with that item to showTrackInfo on the outer
 * object.
 */
package com.mivorio.dev616728.app604422;

final class Audio142809$16 implements Callbacks.Callback {
	final Audio142809 outer;
	final AudioItem item;

	Audio142809$16(Audio142809 audio_142809, AudioItem audioitem) {
		super();
		outer = audio_142809;
		item = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult loadresult) {
		outer.showTrackInfo(item, loadresult);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the html in errorMessage; any other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			outer.errorMessage = html;
			return;
		}
	}
}
