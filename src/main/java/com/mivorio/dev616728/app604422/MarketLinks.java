package com.mivorio.dev616728.app604422;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links: picks the store the device uses and opens a link in its app, or on the web.
 */
final class MarketLinks {
    private MarketLinks() {
    }

    static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The package id in a "details?id=..." link, or "" when the link names none.
     */
    static String getAmazonId(String link) {
        int start = link.indexOf("id=");
        if (!link.startsWith("details?") || start < 0) {
            return "";
        }
        int end = link.indexOf('&', start);
        return link.substring(start + 3, end < 0 ? link.length() : end);
    }

    /**
     * This build is not made for an alternate store.
     */
    static boolean isAlternateStore() {
        return false;
    }

    static String getAlternateId(Context context, String link) {
        return null;
    }

    /**
     * Opens uri in the app that handles it, or url when no app does.
     */
    static void openLink(Context context, String uri, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        context.startActivity(intent);
    }
}
