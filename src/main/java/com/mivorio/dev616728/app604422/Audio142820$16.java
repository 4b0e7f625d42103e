/*
 * Links the owner activity and an item to a load callback: on success it shows the item's track
 * info, and on error it keeps the HTML only for status codes -3 and -1.
 */
package com.mivorio.dev616728.app604422;

final class Audio142820$16 implements Callbacks.Callback {
	final Audio142820 owner;
	final AudioItem item;
	
	Audio142820$16(final Audio142820 audio142820, final AudioItem audioItem) {
		owner = audio142820;
		item = audioItem;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void onLoaded(final LoadResult loadResult) {
		owner.showTrackInfo(item, loadResult);
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void onError(final String html, final int statusCode) {
		// Only status codes -3 and -1 keep the HTML. All other codes are dropped.
		switch(statusCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
