/*
 * Dismisses the track-info progress dialog and tells the user, with a long toast, that track info
 * could not be fetched.
 */
package com.mivorio.dev616728.app604422;

import android.widget.Toast;

final class Audio142799$19 implements Runnable {
	final Audio142799 audio;

	Audio142799$19(Audio142799 audio) {
    	this.audio = audio;
    }

	@Override
	public final void run() {
        audio.removeDialog(Audio142799.DIALOG_GETTING_TRACK_INFO);
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
