/*
 * Runnable that closes the progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev616728.app604422;

import android.widget.Toast;

final class Audio142707$19 implements Runnable {
    final Audio142707 audio;

    Audio142707$19(Audio142707 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio142707.ACTION_PROGRESS_DIALOG);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
