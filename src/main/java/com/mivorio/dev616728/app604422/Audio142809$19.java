/*
 * Closes dialog 3 and shows a long Toast with the unable_to_get_track_info message, using the
 * outer object as context.
 */
package com.mivorio.dev616728.app604422;

import android.widget.Toast;

final class Audio142809$19 implements Runnable {
	final Audio142809 outer;

	Audio142809$19(Audio142809 audio_142809) {
		super();
		outer = audio_142809;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
