/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using Audio142801 as the context.
 */
package com.mivorio.dev616728.app604422;

import android.widget.Toast;

final class Audio142801$19 implements Runnable {
  Audio142801$19(Audio142801 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
  final Audio142801 audio;
}
