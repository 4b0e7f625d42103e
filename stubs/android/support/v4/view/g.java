// Stand-in for the obfuscated support name "g" (MenuItemCompat): expands and collapses a menu item's action view.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
