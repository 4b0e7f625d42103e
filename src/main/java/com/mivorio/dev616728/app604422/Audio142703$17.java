/*
 * Fills the Audio142703 info fields from the item and its looked-up track info, then swaps the
 * progress dialog for the info dialog. infoReady is set before showDialog so the dialog finds the
 * fields filled.
 */
package com.mivorio.dev616728.app604422;

final class Audio142703$17 implements InfoCallback {
    final Audio142703 audio;
    final AudioItem audioItem;

    Audio142703$17(Audio142703 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(Audio142703.ACTION_PROGRESS_DIALOG);
        this.audio.infoTitle = this.audioItem.title;
        // A null lookup result still opens the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = this.audioItem.description;
        this.audio.infoReady = true;
        this.audio.showDialog(Audio142703.INFO_DIALOG);
    }
}
