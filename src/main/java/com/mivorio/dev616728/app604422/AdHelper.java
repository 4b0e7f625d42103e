package com.mivorio.dev616728.app604422;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Placeholder ad helper: the screens hand it their ad container, and it never shows an ad.
 */
public final class AdHelper {
    private static final AdHelper INSTANCE = new AdHelper();

    static AdHelper getInstance() {
        return INSTANCE;
    }

    static void loadAd(Activity activity, LinearLayout container) {
    }

    static void onActivityRestart() {
    }
}
