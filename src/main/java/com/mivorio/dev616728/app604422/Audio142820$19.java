/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev616728.app604422;

import android.widget.Toast;

final class Audio142820$19 implements Runnable {
	final Audio142820 owner;

	Audio142820$19(final Audio142820 audio142820) {
		owner = audio142820;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
