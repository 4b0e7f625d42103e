/*
 * Callback tied to one Audio142801 and one AudioItem: a loaded result is handed to showTrackInfo
 * for that item, error codes -3 and -1 store the HTML in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev616728.app604422;

final class Audio142801$16 implements Callbacks.Callback {
  Audio142801$16(Audio142801 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult result) {
    this.audio.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String html, int errorCode) {
    switch(errorCode) {
    case -3: 
    case -1: 
      this.audio.lastBadHtml = html;
      break;
    default: 
      break;
    }
  }
  
  final Audio142801 audio;
  
  final AudioItem item;
}
