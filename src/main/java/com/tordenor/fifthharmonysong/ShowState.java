package com.tordenor.fifthharmonysong;

/**
 * When an interstitial helper runs its pending action, as InterstitialHelperBase compares
 * getShowState() with these.
 */
public class ShowState {
    /**
     * Compared as plain ints, so each value must stay distinct.
     */
    public static final int SHOW_AT_END = 0;
    public static final int SHOW_AT_RESUME = 1;
    public static final int SHOW_AT_PAUSE = 2;
    public static final int SHOW_INSTANTLY = 3;
}
