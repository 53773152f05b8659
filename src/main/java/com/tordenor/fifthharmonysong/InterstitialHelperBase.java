/*
 * Base for interstitial ad helpers: subclasses load and show the ad and report a ShowState, which
 * decides when the caller's pending action runs (before the show, right after it, on activity
 * pause or on activity destroy). AdHelper.update() is called after each of these points. A static
 * broadcast receiver, registered at most once, watches audio state changes. When captureItem is
 * set, it stores the item from the next Paused broadcast in pausedItem.
 */
package com.tordenor.fifthharmonysong;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static Context appContext;
    boolean enabled = true;
    private Runnable pendingAction;

    static AudioItem pausedItem;

    static boolean playbackPaused;

    static boolean captureItem;

    private static AudioServiceReceiver audioStateReceiver;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.tordenor.fifthharmonysong.broadcast.STATE_CHANGED".equals(intent.getAction()))
                return;
            String value = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.STATE");
            switch (AudioService.PlayerState.valueOf(value)) {
                case Paused:
                    // captureItem is a one-shot request: only the first Paused broadcast after it
                    // is set fills pausedItem, since the flag is cleared here.
                    if (captureItem) {
                        pausedItem = intent.getParcelableExtra("com.tordenor.fifthharmonysong.extra.CURRENT_ITEM");
                        captureItem = false;
                    }

                    break;
                default:
                    break;
            }
        }
    }

    static void registerAudioReceiver(Context appContext) {
        // The null check keeps a single receiver registered, so a second call while one exists
        // does nothing.
        if (audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.fifthharmonysong.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            appContext.registerReceiver(audioStateReceiver, filter);
        }
    }

    static void unregisterAudioReceiver(Context appContext) {
        if (audioStateReceiver != null) {
            // Unregistering a receiver the context does not hold throws IllegalArgumentException.
            // It is printed, and the field is cleared either way so a later register call makes a
            // new receiver.
            try {
                appContext.unregisterReceiver(audioStateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            audioStateReceiver = null;
        }
    }

    /**
     * Nulling the action after it runs stops the later pause or destroy callbacks from running it
     * a second time.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * For SHOW_AT_END the action runs before the show. For SHOW_AT_RESUME, or when tryShowAd
     * returns false, it runs right after the attempt. With SHOW_AT_PAUSE or SHOW_INSTANTLY and a
     * shown ad, it waits for onActivityPaused, or for onActivityDestroyed in the SHOW_INSTANTLY
     * case. Any action from an earlier call that has not run yet is replaced.
     */
    public final boolean showInterstitial(Activity activity, Runnable pendingAction) {
        this.pendingAction = pendingAction;

        if (getShowState() == ShowState.SHOW_AT_END) {
            runPendingAction();
            AdHelper.update();
        }

        boolean showInterstitialPending = tryShowAd(activity);
        if (!showInterstitialPending || getShowState() == ShowState.SHOW_AT_RESUME) {
            runPendingAction();
            AdHelper.update();
        }
        return showInterstitialPending;
    }

    protected void onAdClosed() {
    }

    protected abstract boolean shouldShowAd(Activity context);

    protected abstract boolean isAdLoaded();

    protected abstract boolean tryShowAd(Activity activity);

    protected abstract void loadAd();

    protected abstract int getShowState();

    protected final void onActivityPaused() {
        if (getShowState() == ShowState.SHOW_AT_PAUSE || getShowState() == ShowState.SHOW_INSTANTLY) {
            runPendingAction();
        }
        AdHelper.update();
    }

    protected final void onActivityDestroyed() {
        if (getShowState() == ShowState.SHOW_INSTANTLY) {
            runPendingAction();
        }

        AdHelper.update();
    }
}
