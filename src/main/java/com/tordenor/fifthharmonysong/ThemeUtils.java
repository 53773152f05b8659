package com.tordenor.fifthharmonysong;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeUtils {

    /** The colour a theme attribute holds, or 0 when it holds none. */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** The resource a theme attribute points at, or 0 when it points at none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        // 0 is also the answer when the attribute is not in the theme at all.
        int resId = values.getResourceId(0, 0);
        // TypedArrays are pooled and handed back here, so the value is read first and the array
        // never after.
        values.recycle();
        return resId;
    }

    /** The context with the given style laid over its theme. */
    public static Context getThemedContext(Context context, int themeRes) {
        // Wraps the context instead of changing it, so the caller's own theme stays as it was.
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * 0, which is fully transparent, when the theme has no primary text colour.
     */
    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or fallback when it has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        // Read before recycle(), which hands the array back to the pool.
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
