/*
 * Ad network subclass whose checks all return false and whose priority is 0, so it never reports
 * itself available, never loads into a view and never shows anything in a container.
 */
package com.mivorio.dev616728.app604422;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Placeholder interstitial network that is never available and never shows anything.
 */
public final class InterstitialHelper extends FallbackAdNetwork {
    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    protected boolean canLoadInView(Activity context, View hostView) {
        return false;
    }

    /**
     * False tells the caller nothing was placed in the container.
     */
    @Override
    public boolean showInGroup(Activity context, ViewGroup container, int priority) {
        return false;
    }

    @Override
    protected int getPriority() {
        return 0;
    }
}
