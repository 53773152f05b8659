package com.tordenor.fifthharmonysong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, and over which kind of network.
 */
public final class NetworkState {

	private NetworkState() {
	}

	/** True when there is an active network connection. */
	public static boolean isConnected() {
		return isConnected(manager().getActiveNetworkInfo());
	}

	/** True when a Wi-Fi network is connected. */
	public static boolean isWifiAvailable() {
		return isConnected(manager().getNetworkInfo(ConnectivityManager.TYPE_WIFI));
	}

	/** True when a mobile data network is connected. */
	public static boolean isMobileAvailable() {
		return isConnected(manager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
	}

	/**
	 * A null NetworkInfo means there is no active network, or no network of that type, so it
	 * counts as not connected.
	 */
	private static boolean isConnected(NetworkInfo info) {
		return info != null && info.isConnected();
	}

	private static ConnectivityManager manager() {
		// Uses the application-wide context, so callers need no Context of their own.
		return (ConnectivityManager) AudioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
