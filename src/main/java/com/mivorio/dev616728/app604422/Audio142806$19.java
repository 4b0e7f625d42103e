/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * outer object as the Context.
 */
package com.mivorio.dev616728.app604422;

import android.widget.Toast;

final class Audio142806$19 implements Runnable {
	final Audio142806 outer;
	
	Audio142806$19(Audio142806 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
