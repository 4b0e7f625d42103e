/*
 * Fills an Audio142804's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast empty, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev616728.app604422;

final class Audio142804$18
  implements Runnable
{
  final Audio142804 audio;
  final AudioItem item;

  Audio142804$18(Audio142804 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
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
}
