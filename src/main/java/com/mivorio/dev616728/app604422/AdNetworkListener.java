package com.mivorio.dev616728.app604422;

import android.app.Activity;
import android.view.View;

/**
 * Told by an ad network when the fallback search should restart or move on to the next network.
 */
public interface AdNetworkListener {
    void resetFallbackIndex();

    void getNextFallbackNetwork(Activity context, View adViewGroup);
}
