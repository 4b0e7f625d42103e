/*
 * Fills the Audio142707 track info fields from the item and its looked-up track info, then swaps
 * the progress dialog for the info dialog. showingTrackInfo is set before showDialog so the dialog
 * finds the fields filled.
 */
package com.mivorio.dev616728.app604422;

final class Audio142707$17 implements InfoCallback {
    final Audio142707 audio;
    final AudioItem audioItem;

    Audio142707$17(Audio142707 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(Audio142707.ACTION_PROGRESS_DIALOG);
        this.audio.trackInfoTitle = this.audioItem.title;
        // A null lookup result still opens the dialog, with blank artist, album and year and the
        // item's own title and description.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio142707.INFO_DIALOG);
    }
}
