package com.mivorio.dev616728.app604422;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the ad networks FallbackAdManager chooses between. Ad services are not part of this app,
 * so no network ever shows an ad.
 */
public abstract class FallbackAdNetwork {
    AdNetworkListener listener;
    boolean active;

    protected abstract boolean isAvailable();

    protected abstract boolean canLoadInView(Activity context, View hostView);

    public abstract boolean showInGroup(Activity context, ViewGroup container, int priority);

    protected abstract int getPriority();

    void onCreate(Activity activity) {
    }

    void onStart(Activity activity) {
    }

    void onResume(Activity activity) {
    }
}
