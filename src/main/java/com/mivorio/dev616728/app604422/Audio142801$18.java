/*
 * Runnable that removes dialog 3 and then shows dialog 2 for an item with only its title and
 * description, leaving artist, album, year and Shoutcast empty; this matches the null-info path of
 * the track-info callback.
 */
package com.mivorio.dev616728.app604422;

final class Audio142801$18 implements Runnable {
  Audio142801$18(Audio142801 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
  
  final Audio142801 audio;
  
  final AudioItem item;
}
