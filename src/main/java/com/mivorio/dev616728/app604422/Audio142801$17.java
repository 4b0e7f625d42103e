package com.mivorio.dev616728.app604422;

final class Audio142801$17 implements InfoCallback {
  Audio142801$17(Audio142801 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before any field is filled.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null info still shows the dialog, with artist, album and year blank.
    if(info != null) {
        this.this$0.trackInfoArtist = info.artist;
        this.this$0.trackInfoAlbum = info.album;
        this.this$0.trackInfoYear = info.year;
    } else {
    	this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared; title and description always come from the item.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    // The flag is set before dialog 2 is shown.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
  
  final Audio142801 this$0;
  
  final AudioItem val$item;
}
