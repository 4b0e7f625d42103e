package com.mivorio.dev616728.app604422;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute refers to, or 0 when the theme sets none.
     */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour, which the controls are drawn in.
     */
    static int getForegroundColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The theme's secondary text colour, for indicators that are off, or fallbackColor when the
     * theme has none.
     */
    static int getInactiveColor(Context themedContext, int fallbackColor) {
        return resolveColor(themedContext, android.R.attr.textColorSecondary, fallbackColor);
    }

    static int getAttributeColor(Context context, int attr) {
        return resolveColor(context, attr, Color.WHITE);
    }

    private static int resolveColor(Context context, int attr, int fallbackColor) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, fallbackColor);
        array.recycle();
        return color;
    }
}
