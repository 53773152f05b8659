package com.tordenor.fifthharmonysong;

/**
 * Told of each change of state of an entry in the audio cache.
 */
public interface CacheListener {
	/**
	 * Called only when the state really changes, on the thread that set it.
	 */
	void onStatusChanged(String uri, CacheItem.CacheState status);
}
