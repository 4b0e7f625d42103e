/*
 * Callback that passes a loaded result to the owner's showTrackInfo for the captured item. On
 * error code -1 or -3 it stores the html in lastBadHtml; it ignores -2 and every other code.
 */
package com.mivorio.dev616728.app604422;

final class Audio142708$16
	implements Callbacks.Callback
{

	@Override
	public final void onLoaded(LoadResult loadresult)
	{
		audio.showTrackInfo(item, loadresult);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode)
		{
		case -2:
		default:
			return;

		case -3: 
		case -1: 
			audio.lastBadHtml = html;
			return;
		}
	}

	final Audio142708 audio;
	final AudioItem item;

	Audio142708$16(Audio142708 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
}
