/*
 * Closes dialog 3 on an Audio142804 and shows its unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev616728.app604422;

import android.widget.Toast;

final class Audio142804$19
  implements Runnable
{
  final Audio142804 audio;

  Audio142804$19(Audio142804 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
