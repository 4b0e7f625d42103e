/*
 * Callback for one item of an Audio142804: a load result is handed on to show that item's track
 * info, and error codes -1 and -3 keep the returned html.
 */
package com.mivorio.dev616728.app604422;

final class Audio142804$16
  implements Callbacks.Callback
{
  final Audio142804 audio;
  final AudioItem item;

  Audio142804$16(Audio142804 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    switch (code)
    {
    // All other codes return without changing anything.
    default:
      return;
    case -1:
    case -3:
    }
    this.audio.lastBadHtml = html;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    this.audio.showTrackInfo(this.item, result);
  }
}
