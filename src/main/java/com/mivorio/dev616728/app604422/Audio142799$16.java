/*
 * Callback for a track-info load on an Audio142799: a result is passed to showTrackInfo along with
 * the item, and an error's html is kept only for error codes -3 and -1.
 */
package com.mivorio.dev616728.app604422;

final class Audio142799$16 implements Callbacks.Callback {
	final Audio142799 audio;
	final AudioItem item;

	Audio142799$16(Audio142799 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
    	audio.showTrackInfo(item, loadResult);
	}

    @Override
    public final void onError(String html, int errCode) {
    	// Any other error code leaves lastErrorHtml unchanged.
    	switch (errCode) {
    		case -3:
    			audio.lastErrorHtml = html;
    			break;
    		case -1:
    			audio.lastErrorHtml = html;
    			break;
    	}
	}
}
