package com.mivorio.dev616728.app604422;

import android.view.View;

/**
 * Placeholder lookup of a network's ad view: no network has one, so it always returns null.
 */
final class ViewLookup {
    static View findView(View adViewGroup, int priority) {
        return null;
    }
}
