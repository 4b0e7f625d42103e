/*
 * Fills the track-info fields of Audio142801 for one item and then shows dialog 2. Artist, album
 * and year come from the TrackInfo, or are empty when it is null; the title and description always
 * come from the item, and the Shoutcast field is always cleared.
 */
package com.mivorio.dev616728.app604422;

final class Audio142801$17 implements InfoCallback {
  Audio142801$17(Audio142801 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before any field is filled.
    this.audio.removeDialog(3);
    this.audio.trackInfoTitle = this.item.title;
    if(info != null) {
        this.audio.trackInfoArtist = info.artist;
        this.audio.trackInfoAlbum = info.album;
        this.audio.trackInfoYear = info.year;
    } else {
    	this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
  
  final Audio142801 audio;
  
  final AudioItem item;
}
