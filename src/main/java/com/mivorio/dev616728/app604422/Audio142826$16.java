/*
 * Callback bound to one audio item: a successful load shows that item's track info through the
 * owner, and error codes -3 and -1 keep the returned HTML in owner.lastBadHtml, while other codes
 * are ignored.
 */
package com.mivorio.dev616728.app604422;

final class Audio142826$16 implements Callbacks.Callback {

	final Audio142826 owner;
	final AudioItem item;

	Audio142826$16(Audio142826 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult result) {
		owner.showTrackInfo(item, result);		
	}
	
	@Override
	public final void onError(String html, int code) {
		switch(code) {
			case -3: 
			case -1: 
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
