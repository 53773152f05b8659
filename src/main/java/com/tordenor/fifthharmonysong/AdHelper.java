// Stand-in for the ad service, which is not rebuilt: its calls let the screens run and show no ad.
package com.tordenor.fifthharmonysong;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    /** Would fill the screen's ad layout; it stays empty. */
    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    /** Would reload the ads when a screen comes back. */
    public static void refreshAds() {
    }

    /** Would follow an interstitial step. */
    public static void update() {
    }
}
