/*
 * Load callback tied to one Audio142703 and one AudioItem. A result goes to showTrackInfo for that
 * item. Errors with code -3 or -1 store their message on the activity.
 */
package com.mivorio.dev616728.app604422;

final class Audio142703$16 implements Callbacks.Callback {
    final Audio142703 audio;
    final AudioItem audioItem;

    Audio142703$16(Audio142703 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.audio.showTrackInfo(this.audioItem, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Any other error code is dropped silently, so lastErrorMessage keeps its earlier value.
        switch (errorCode) {
            case -3:
            case -1:
                this.audio.lastErrorMessage = errorMessage;
                break;
        }
    }
}
