/*
 * Fills an Audio142804's track-info fields from the item and the returned info, using empty
 * strings when info is null, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev616728.app604422;

final class Audio142804$17
  implements InfoCallback
{
  final Audio142804 audio;
  final AudioItem item;

  Audio142804$17(Audio142804 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Always cleared here, whether or not info arrived.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Set before showDialog so the flag is already true when the dialog is shown.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
