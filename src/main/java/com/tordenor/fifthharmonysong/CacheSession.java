package com.tordenor.fifthharmonysong;

/**
 * Access to the audio cache index: one entry per track uri, with its file path, downloaded flag,
 * state and progress.
 */
public interface CacheSession {
	/**
	 * Getters never return null for an unknown uri; setters create the entry they need.
	 */
	CacheItem getItem(String uri);
	String getDirectory();
	void setListener(CacheListener listener);
	void setProgress(String uri, int progress);
	void setItemState(String uri, int bytes, CacheItem.CacheState state);
	void setStatus(String uri, CacheItem.CacheState state);
	void setPath(String uri, String path);
	void setDownloaded(String uri, boolean downloaded);
	boolean contains(String uri);
	boolean isCached(String uri);
	CacheItem.CacheState getStatus(String uri);
	String getPath(String uri);
	String getFileName(String uri);
	/**
	 * computeFilePath is getDirectory joined with getFileName.
	 */
	String computeFilePath(String uri);
}
