// Stand-in for the support library's MenuItemCompat under its obfuscated name (not served): the
// refresh item's action view is expanded (b) and collapsed (a) through the framework's MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
