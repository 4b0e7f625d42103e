/*
 * Runnable that shows a long toast with the unable_to_get_track_info string, using the owner as
 * the Context.
 */
package com.mivorio.dev616728.app604422;

import android.widget.Toast;

final class Audio142708$19
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Dismisses dialog 3.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio142708 audio;

	Audio142708$19(Audio142708 audio)
	{
		super();
		this.audio = audio;
	}
}
