package com.mivorio.dev616728.app604422;

public final class Callbacks {

	/**
	 * Stream-metadata load callback: the result, or the returned page with an error code.
	 */
	public interface Callback {
		void onLoaded(LoadResult result);

		void onError(String html, int code);
	}
}
