package com.mivorio.dev616728.app604422;

import android.app.Activity;

/**
 * Placeholder video ad helper: it receives the activity lifecycle events and does nothing with them.
 */
public final class VideoHelper {
    void onCreate(Activity activity) {
    }

    void onStart(Activity activity) {
    }

    void onResume(Activity activity) {
    }
}
