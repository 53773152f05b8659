/*
 * Sets per-type and active network info on the shadow ConnectivityManager, then checks what the
 * static NetworkState queries report for three setups: wifi active, mobile active with wifi down,
 * and no active network.
 */
package com.tordenor.fifthharmonysong;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {
    /**
     * Builds a NetworkInfo of the given type with subtype 0, marked available, whose detailed
     * state and connected flag both follow connected.
     */
    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                type, 0, true, connected);
    }

    @Test
    public void readsThePlatformsConnectivity() {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo wifi = info(ConnectivityManager.TYPE_WIFI, true);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, false));
        // Wifi is active and connected while mobile is registered as disconnected, so only wifi
        // counts as available.
        connectivity.setActiveNetworkInfo(wifi);
        assertTrue(NetworkState.isConnected());
        assertTrue(NetworkState.isWifiAvailable());
        assertFalse(NetworkState.isMobileAvailable());

        connectivity.setActiveNetworkInfo(info(ConnectivityManager.TYPE_MOBILE, true));
        // Both the active network and wifi's per-type entry are changed, so the wifi check cannot
        // pass on either one alone.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, false));
        assertFalse(NetworkState.isWifiAvailable());
        assertTrue(NetworkState.isMobileAvailable());

        // With no active network at all, both isConnected and isMobileAvailable report false.
        connectivity.setActiveNetworkInfo(null);
        assertFalse(NetworkState.isConnected());
        assertFalse(NetworkState.isMobileAvailable());
    }
}
