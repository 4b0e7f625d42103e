package com.mivorio.dev616728.app604422;

final class Audio142801$16 implements Callbacks.Callback {
  Audio142801$16(Audio142801 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult result) {
    this.this$0.showTrackInfo(this.val$item, result);
  }
  
  @Override
  public final void onError(String html, int errorCode) {
    // Only codes -3 and -1 keep the returned HTML in lastBadHtml; all other codes are ignored.
    switch(errorCode) {
    case -3: 
    case -1: 
      this.this$0.lastBadHtml = html;
      break;
    default: 
      break;
    }
  }
  
  final Audio142801 this$0;
  
  final AudioItem val$item;
}
