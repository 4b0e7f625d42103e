package com.mivorio.dev616728.app604422;

final class Audio142801$18 implements Runnable {
  Audio142801$18(Audio142801 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void run() {
    // Same as the info callback but with no lookup result, so only title and description come from
    // the item.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
  
  final Audio142801 this$0;
  
  final AudioItem val$item;
}
