package com.mivorio.dev616728.app604422;

import android.content.Context;

/**
 * The app's accent colour and name.
 */
final class AppInfo {
    private AppInfo() {
    }

    static int getAccentColor(Context context) {
        return ThemeUtils.getAttributeColor(context, R.attr.colorAccent);
    }

    /**
     * The app's name, shared when nothing is playing.
     */
    static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
