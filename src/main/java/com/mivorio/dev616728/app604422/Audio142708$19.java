package com.mivorio.dev616728.app604422;

import android.widget.Toast;

final class Audio142708$19
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Dismisses dialog 3. The duration value 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio142708 audio;

	Audio142708$19(Audio142708 audio1)
	{
		super();
		audio = audio1;
	}
}
