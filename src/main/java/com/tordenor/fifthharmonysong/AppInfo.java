package com.tordenor.fifthharmonysong;

import android.content.Context;

/**
 * The app's name, for the share text when there is nothing else to share.
 */
public class AppInfo {

    /** The string resource of the app's label. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
