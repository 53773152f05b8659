/*
 * Android service that keeps one in-memory audio cache map and serves cache queries and downloads
 * from it. It drives separate loader, saver and downloader services through intents, and hears
 * their results through broadcast receivers. Each result is sent on as an AudioCache broadcast.
 * Switching cache files is a sequence: requestCache saves the loaded map, the saver receiver then
 * starts the pending load, and the loader receiver swaps in the new map. The map's listener is
 * attached again after every swap. The fields loadedFile, loadingFile, savingFile and pendingFile
 * track that sequence, and onCreate must register the receivers before any reply can be handled.
 */
package com.tordenor.fifthharmonysong;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheSession by passing each call to the held map, and returns neutral values (an
 * empty item, "", false, NONE) while the map is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheSession {
    /**
     * Each receiver field is null while unregistered; onCreate registers a receiver only when its
     * field is null, and onDestroy unregisters it and sets the field back to null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file whose contents are in cache; it stays empty until the first matching LOADED
     * reply, and requestCache treats empty as nothing to save first.
     */
    private String loadedFile = "";
    /**
     * Set when a request is started and cleared on any reply to it, whether success, cancel or
     * error.
     */
    private boolean loading;
    private boolean saving;
    /**
     * Name of the file in flight; replies that carry any other name are ignored, and a second
     * request for the same name is dropped while this one runs.
     */
    private String loadingFile;
    private String savingFile;
    /**
     * File to load once the current save finishes; "" means none is queued.
     */
    private String pendingFile = "";
    /**
     * External listener that gets each status change right after it is broadcast.
     */
    private CacheListener callback;
	/**
	 * Replaced wholesale by the map a loader returns, so any reference taken to the old map goes
	 * stale after a load.
	 */
	private CacheSession cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	
	/**
	 * From API 33 a runtime-registered receiver must declare whether it is exported;
	 * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of these receivers, and older
	 * versions use the plain overload.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	
	/**
	 * Hands the whole map to AudioCacheSaver inside the intent, so cache must really be an
	 * AudioCacheMap for the cast to succeed.
	 */
	private void saveCache(String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return;
		if (cache == null)
			return;
		// A repeat request for the file being saved is dropped until the saver receiver clears
		// savingFile.
		if (fileName.equals(savingFile))
			return;
		
		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.FILENAME", fileName);
		// Recorded before the service starts so that the reply can be matched by name.
		saving = true;
		savingFile = fileName;
		startService(intent);
	}
	
	
	/**
	 * Turns AudioCacheLoader replies into AudioCache broadcasts, acting only on replies for the
	 * file named in loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.tordenor.fifthharmonysong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = 
					intent.getStringExtra("com.tordenor.fifthharmonysong.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					loadedFile = fileName;
					// The loaded map replaces the old one entirely, so the old map's listener no
					// longer reports anything and a new one is set below.
					cache = (AudioCacheMap)intent
						.getParcelableExtra("com.tordenor.fifthharmonysong.extra.AUDIO_CACHE");
					// The queued file has now been loaded, so nothing is left waiting.
					if (fileName.equals(pendingFile))
						pendingFile = "";
					// Same forwarding listener that onCreate attaches: broadcast first, then the
					// external callback.
					cache.setListener(new CacheListener() {
						@Override public void onStatusChanged(String from, CacheItem.CacheState status) {
							broadcastStatus(from, status);
							if (callback != null)
								callback.onStatusChanged(from, status);
						}
					});
					broadcastLoaded(fileName);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.tordenor.fifthharmonysong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = 
					intent.getStringExtra("com.tordenor.fifthharmonysong.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					// A cancelled load leaves the old map and loadedFile as they were.
					broadcastCancelled(fileName);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.tordenor.fifthharmonysong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = 
					intent.getStringExtra("com.tordenor.fifthharmonysong.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}
	
	
	/**
	 * Every outcome, whether saved, cancelled or error, releases the saving state and then starts
	 * the pending load, so a failed save still lets the requested cache load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.tordenor.fifthharmonysong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = 
					intent.getStringExtra("com.tordenor.fifthharmonysong.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastSaved(fileName);
					saving = false;
					// savingFile is cleared before loadCache runs. Example: with loadedFile
					// "a.dat", requestCache("b.dat") saves "a.dat"; SAVED for "a.dat" then calls
					// loadCache("b.dat"), and LOADED for "b.dat" makes it the loaded file.
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						// loadCache clears a matching pendingFile itself; this also clears it when
						// loadCache returned early because that file was already loading.
						pendingFile = "";
					}
				}
			} else if ("com.tordenor.fifthharmonysong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = 
					intent.getStringExtra("com.tordenor.fifthharmonysong.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.tordenor.fifthharmonysong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = 
					intent.getStringExtra("com.tordenor.fifthharmonysong.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	
	
	/**
	 * Mirrors FileDownloader progress into the map and sends it on under AudioCache action names,
	 * acting only on URIs the map already contains.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.tordenor.fifthharmonysong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent
					.getStringExtra("com.tordenor.fifthharmonysong.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// URIs the map does not know are ignored, so downloads started elsewhere leave
					// the map untouched.
					if (cache.contains(uri)) {
						String filePath = intent
							.getStringExtra("com.tordenor.fifthharmonysong.extra.TO_PATH");
						cache.setStatus(uri,
							CacheItem.CacheState.DOWNLOADING);
						broadcastDownloading(uri, filePath);
					}
				}
			}
			
			if ("com.tordenor.fifthharmonysong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent
					.getStringExtra("com.tordenor.fifthharmonysong.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (cache.contains(uri)) {
						String filePath = intent
							.getStringExtra("com.tordenor.fifthharmonysong.extra.TO_PATH");
						// The downloaded flag is set before the status changes to DOWNLOADED.
						cache.setDownloaded(uri, true);
						cache.setStatus(uri,
							CacheItem.CacheState.DOWNLOADED);
						// Autoplay travels from the download request through the downloader and
						// back out in the DOWNLOADED broadcast.
						boolean autoplay = intent
							.getBooleanExtra("com.tordenor.fifthharmonysong.extra.AUTOPLAY", false);
						broadcastDownloaded(uri, filePath, autoplay);
					}
				}
			} else if ("com.tordenor.fifthharmonysong.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent
					.getStringExtra("com.tordenor.fifthharmonysong.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// A cancelled download only changes the item's status; no cancel broadcast is
					// sent from here.
					if (cache.contains(uri)) {
						cache.setStatus(uri,
							CacheItem.CacheState.CANCELLED);
					}
				}
			} else if ("com.tordenor.fifthharmonysong.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent
					.getStringExtra("com.tordenor.fifthharmonysong.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (cache.contains(uri)) {
						cache.setStatus(uri,
							CacheItem.CacheState.ERROR);
						String message = 
							intent.getStringExtra("com.tordenor.fifthharmonysong.extra.ERROR_MESSAGE");
						// A non-empty downloader message is passed on; an empty or missing one
						// falls back to the overload that sends an empty FILE extra.
						if (message != null && message.length() > 0) {
							broadcastError(message);
						} else {
							broadcastError();
						}
					}
				}
			}
		}
	}

	@Override
	public CacheItem getItem(String uri) {
		return cache != null
				? cache.getItem(uri)
				: CacheItem.empty();
	}

	@Override
	public String getDirectory() {
		return cache != null
				? cache.getDirectory() : "";
	}

	@Override
	public void setListener(CacheListener listener) {
		callback = listener;
	}

	/**
	 * Every setter does nothing while the map is null, so calls made after onDestroy are dropped.
	 */
	@Override
	public void setProgress(String uri, int progress) {
		if (cache != null)
			cache.setProgress(uri, progress);
	}
	
	@Override
	public void setItemState(String uri,
			int bytes, CacheItem.CacheState state) {
		if (cache != null)
			cache.setItemState(uri, bytes, state);
	}
	
	@Override
	public void setStatus(String uri,
			CacheItem.CacheState state) {
		if (cache != null)
			cache.setStatus(uri, state);
	}
	
	@Override
	public void setPath(String uri,
			String path) {
		if (cache != null)
			cache.setPath(uri, path);
	}
	
	@Override
	public void setDownloaded(String uri,
			boolean downloaded) {
		if (cache != null)
			cache.setDownloaded(uri, downloaded);
	}

	@Override
	public boolean contains(String uri) {
		return cache != null ? cache.contains(uri) : false;
	}

	@Override
	public boolean isCached(String uri) {
		return cache != null ? cache.isCached(uri) : false;
	}

	@Override
	public CacheItem.CacheState getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : CacheItem.CacheState.NONE;
	}

	@Override
	public String getPath(String uri) {
		return cache != null ? cache.getPath(uri) : "";
	}

	@Override
	public String getFileName(String uri) {
		return cache != null ? cache.getFileName(uri) : "";
	}

	@Override
	public String computeFilePath(String uri) {
		return cache != null ? cache.computeFilePath(uri) : "";
	}

	/**
	 * Returns true when a cached file already exists (announced by ALREADY_IN_CACHE) or when a
	 * download has started; returns false for a null map, an empty URI or no network.
	 */
	public boolean download(String uri,
			boolean overwrite, boolean autoplay) {
		if (cache == null)
			return false;
		if (uri == null || uri.length() <= 0)
			return false;
		
		// With overwrite off, a cached entry whose file still exists is reported without using the
		// network; if the file is missing, the code goes on to download it again.
		if (!overwrite && cache.isCached(uri)) {
			// check if file exist
			String filePath = cache.getPath(uri);
			File file = new File(filePath);
			if (file.exists()) {
				cache.setStatus(uri, CacheItem.CacheState.READY);
				Intent intent = new Intent();
				intent.setAction("com.tordenor.fifthharmonysong.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI", uri);
				intent.putExtra("com.tordenor.fifthharmonysong.extra.TO_PATH", filePath);
				intent.putExtra("com.tordenor.fifthharmonysong.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				return true;
			}
		}
		// Checked only after the cache shortcut, so files already cached are still reported while
		// offline.
		if (!NetworkState.isConnected())
			return false;
		
		// The item is marked QUEUED before the downloader starts; cancelDownload acts only on
		// QUEUED or DOWNLOADING items.
		cache.setStatus(uri, CacheItem.CacheState.QUEUED);
		
		// create cache directory if not exist yet
		new File(cache.getDirectory()).mkdirs();
		
		// The computed path is stored in the entry first, and TO_PATH is then read back from the
		// map.
		String filePath = cache.computeFilePath(uri);
		cache.setPath(uri, filePath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI", uri);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.TO_PATH", cache.getPath(uri));
		intent.putExtra("com.tordenor.fifthharmonysong.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.tordenor.fifthharmonysong.extra.AUTOPLAY", autoplay);
		// The downloader is always told OVERWRITE false; the overwrite argument only decides
		// whether the cached-file shortcut above is skipped.
		intent.putExtra("com.tordenor.fifthharmonysong.extra.OVERWRITE", false);
		ArrayList<String> mimeTypes = new ArrayList<String>();
		mimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.tordenor.fifthharmonysong.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
		startService(intent);
		return true;
	}
	
	/**
	 * Starts AudioCacheLoader for the file; the map is replaced only when a LOADED reply with this
	 * same name arrives.
	 */
	final void loadCache(String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return;
		if (cache == null)
			return;
		// A file that is already loading is not requested twice.
		if (fileName.equals(loadingFile))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.FILENAME", fileName);
		loading = true;
		loadingFile = fileName;
		startService(intent);
		
		// If this load serves the queued request, the queue is emptied.
		if (fileName.equals(pendingFile))
			pendingFile = "";
	}
	
	// saves the currently loaded cache first, the requested one is loaded once saving ends
	public void requestCache(String fileName) {
		if (fileName.length() <= 0)
			return;
		
		// Nothing is loaded yet, so there is nothing to save before loading.
		if (loadedFile == null || loadedFile.length() == 0) {
			loadCache(fileName);
		} else if (!fileName.equals(loadedFile)) {
			// The load waits in pendingFile and starts from the saver receiver once saving
			// loadedFile ends.
			pendingFile = fileName;
			saveCache(loadedFile);
		} else
			pendingFile = "";
	}
	
	/**
	 * Each broadcast helper sends an implicit broadcast with CATEGORY_DEFAULT; a filter matches
	 * only if it lists every category of the intent, so receivers must add the default category,
	 * as onCreate does for its own filters.
	 */
	void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.tordenor.fifthharmonysong." +
			"AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	
	void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.tordenor.fifthharmonysong." +
			"AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	
	void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.tordenor.fifthharmonysong." +
			"AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	
	/**
	 * The error carries no details, only an empty FILE extra.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.tordenor.fifthharmonysong." +
			"AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	void broadcastError(String file) {
		Intent intent = new Intent();
		intent.setAction("com.tordenor.fifthharmonysong." +
			"AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.FILE", file);
		sendBroadcast(intent);
	}
	
	void broadcastDownloading(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.tordenor.fifthharmonysong." +
			"AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI", from);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.TO_PATH", to);
		sendBroadcast(intent);
	}
	
	void broadcastDownloaded(String from, String to, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.tordenor.fifthharmonysong." +
			"AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI", from);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.TO_PATH", to);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	/**
	 * The status is sent as the enum's name string; a receiver can turn it back with
	 * CacheState.valueOf.
	 */
	void broadcastStatus(String uri, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.tordenor.fifthharmonysong." +
			"AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.STATUS", status.name());
		intent.putExtra("com.tordenor.fifthharmonysong.extra.FILE", uri);
		sendBroadcast(intent);
	}

	/**
	 * Only QUEUED or DOWNLOADING items send a cancel to FileDownloader; the status changes when
	 * FileDownloader broadcasts CANCELLED back.
	 */
	public void cancelDownload(String uri) {
		if (cache == null)
			return;
		if (uri == null || uri.length() <= 0)
			return;
		
		CacheItem.CacheState status = cache.getStatus(uri);
		if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.tordenor.fifthharmonysong.FileDownloader.action.CANCEL", null,
				getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI", uri);
			startService(intent);
		}
	}
	
	/**
	 * Returns true for a cached entry even before deletion finishes, because the file is removed
	 * in the background by DeleteFileTask; returns false for a null map, an empty URI, no network
	 * or an entry that is not cached.
	 */
	public boolean delete(String uri) {
		if (cache == null)
			return false;
		if (uri == null || uri.length() <= 0)
			return false;
		if (!NetworkState.isConnected())
			return false;
		if (!cache.isCached(uri))
			return false; // not yet downloaded
		
		final String filePath = cache.getPath(uri);
		// An empty path leaves the entry unchanged but still returns true.
		if (filePath != null && filePath.length() > 0) {
			File file = new File(filePath);
			if (file.exists()) {
				new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
					@Override
					public void onDeleteFinished(boolean isDeleted) {
						if (isDeleted) {
							// The service's own setters, as the map is gone once it is destroyed.
							setDownloaded(uri, false);
							setStatus(uri, CacheItem.CacheState.READY);
							broadcastDeleted(uri, filePath);
						} else {
							String errorMessage = 
								getString(R.string.unable_to_delete_file, filePath);
							// On failure the error broadcast carries both the formatted message
							// and the URI.
							broadcastError(errorMessage, uri);
						}
					}
				})
				.execute(filePath);
			} else {
				// The file is already gone, so only the entry is reset, to not downloaded and
				// READY, and no DELETED broadcast is sent.
				cache.setDownloaded(uri, false);
				cache.setStatus(uri, CacheItem.CacheState.READY);
			}
		}
		return true;
	}
	
	void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.tordenor.fifthharmonysong." +
			"AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI", from);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.TO_PATH", to);
		sendBroadcast(intent);
	}
	
	void broadcastError(String message, String file) {
		Intent intent = new Intent();
		intent.setAction("com.tordenor.fifthharmonysong." +
			"AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.FILE", file);
		sendBroadcast(intent);
	}
	
	/**
	 * Each bind returns a new ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate() {
		// A fresh map replaces a null map or the shared EMPTY instance, so the listener is never
		// attached to the shared empty map.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		cache.setListener(new CacheListener() {
			@Override public void onStatusChanged(String from, CacheItem.CacheState status) {
				broadcastStatus(from, status);
				if (callback != null)
					callback.onStatusChanged(from, status);
			}
		});
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.tordenor.fifthharmonysong.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.tordenor.fifthharmonysong.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.tordenor.fifthharmonysong.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.tordenor.fifthharmonysong.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerLocalReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.tordenor.fifthharmonysong.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.tordenor.fifthharmonysong.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.tordenor.fifthharmonysong.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerLocalReceiver(saverReceiver, filter);
				// The saving state is reset when the receiver is first registered, because replies
				// sent before registration cannot reach it.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.tordenor.fifthharmonysong.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.tordenor.fifthharmonysong.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.tordenor.fifthharmonysong.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerLocalReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	/**
	 * START_NOT_STICKY means the system does not restart the service with a null intent after
	 * killing it. START and SET_ITEM only make sure the service is running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
        if (action.equals("com.tordenor.fifthharmonysong.AudioCache.action.START")) {
		} else if (action.equals("com.tordenor.fifthharmonysong.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.FILENAME");
			// A missing or empty name falls back to the default cache file name, here and for
			// LOAD_CACHE.
			if (fileName == null || fileName.length() == 0)
				fileName = "com.tordenor.fifthharmonysong_cache.dat";
			saveCache(fileName);
		} else if (action.equals("com.tordenor.fifthharmonysong.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
				fileName = "com.tordenor.fifthharmonysong_cache.dat";
			loadCache(fileName);
		} else if (action.equals("com.tordenor.fifthharmonysong.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.tordenor.fifthharmonysong.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.tordenor.fifthharmonysong.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.tordenor.fifthharmonysong.extra.AUTOPLAY", false);
			download(uri, overwrite, autoplay);
		} else if (action.equals("com.tordenor.fifthharmonysong.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.FROM_URI");
			delete(uri);
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so the save started below sends its reply to no
		// receiver of this instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// savingFile is cleared before saveCache runs, so its same-name check cannot skip the
			// final save.
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// The map is parcelled here, before cache is set to null; saveCache does nothing if no
		// file was ever loaded.
		saveCache(loadedFile);
		
		// The listener is removed so the map no longer calls into the destroyed service.
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}
	
}
