package com.tordenor.fifthharmonysong;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one (NetworkState and
 * the cache directory of AudioCacheMap).
 */
public class AudioApplication extends Application {
	/**
	 * Null until onCreate runs; anything reading it earlier gets null.
	 */
	static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}
}
