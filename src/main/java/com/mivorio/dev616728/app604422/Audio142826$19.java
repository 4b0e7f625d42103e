/*
 * Closes the searching dialog and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev616728.app604422;

import android.widget.Toast;

final class Audio142826$19 implements Runnable {

	final Audio142826 owner;
	
	Audio142826$19(Audio142826 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// dialog 3: searching
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
