package com.tordenor.fifthharmonysong;

/**
 * One entry of the audio cache: where the track's file is, whether it is downloaded, its state,
 * its progress and the bytes it reported.
 */
public class CacheItem {

	/**
	 * Saved indexes store these by name, so renaming or removing one breaks reading older files;
	 * reordering does not.
	 */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/**
	 * Empty rather than null, so an entry that never got a path can still be written.
	 */
	public String path = "";
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	public int progress;
	public int bytes;

	/** A new entry for a track that is not in the cache. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
