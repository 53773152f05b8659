/*
 * Runs playlist work for the app as an IntentService, so LOAD, EXPAND and SAVE intents are handled
 * one at a time on a single worker thread. CANCEL is caught in onStartCommand on the main thread,
 * so it can reach a load or expansion that is already running. Each step records a status in a
 * field and in SharedPreferences, so other components can read it through the static queries. LOAD
 * sets the static currentPlaylist, EXPAND reads it and replaces it with the expanded playlist, and
 * SAVE writes it to a file. Every outcome is reported by a broadcast: loaded, not loaded,
 * expanded, saved, or an error that carries the status name.
 */
package com.tordenor.fifthharmonysong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads playlists into memory, expands them into lists of tracks and saves them.
 */
public class Audio322805_PlaylistManager extends IntentService {
	/**
	 * Holds the last value given to setStatus. broadcastError and the NOT_LOADED broadcast read it
	 * to fill the STATUS extra, and onDestroy reads it to decide whether to cancel the loader.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read by the worker thread. Nothing shown resets
	 * it, so once set, every later LOAD or EXPAND handled by this same service instance also ends
	 * as cancelled.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Replaced on each load and each save, so onStartCommand and onDestroy always reach the most
	 * recent loader.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio322805_PlaylistManager() {
		super("Audio322805_PlaylistManager");
	}

    /**
     * This runs before the intent is queued, so a CANCEL takes effect while the worker thread is
     * still busy. The intent is still passed to super, so it is queued too and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null && "com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		cancelRequested = true;
    		if (store != null) {
    			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancelExpansion();
    		}
    		// Stopping the service leads to onDestroy, which cancels again any loader or expander
    		// that is still active.
    		stopSelf();
    	}
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService may hand over a null intent, which is ignored here.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.action.LOAD".equals(action)) {
    			setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME");
                final Playlist playlist;
                // The default age limit is 86400000 ms, which is 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);        			
                    broadcastError(filename, null);
                } else {
                	playlist = loadPlaylist(filename, maxAgeMillisecs);
            		// Cancellation from any of the three flags wins over a loaded playlist. That
            		// playlist is then dropped, and currentPlaylist keeps its old value.
            		if (cancelRequested || (store != null && store.isCancellationRequested()) || (expander != null && expander.isCancellationRequested())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                	} else if (playlist != null) {
    	                final Intent broadcastIntent = new Intent();
    	                broadcastIntent.setAction("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.broadcast.PLAYLIST_LOADED");
    	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	currentPlaylist = playlist;
    	                broadcastIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", filename);
    	                sendBroadcast(broadcastIntent);
                    } else {
		                final Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    broadcastIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.STATUS", status.name());
	                    broadcastIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", filename);
		                sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.action.EXPAND".equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
            	// The static field is copied once, so a setCurrentPlaylist call during the
            	// expansion cannot change the source part-way through.
            	final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                	final String sourcePlaylistId = sourcePlaylist.playlistId;
                    // A missing extra becomes 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException and the expansion fails
                    // with ERROR_EXPANDING.
                    final int fileRes = intent.getIntExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int trackTitleRes = intent.getIntExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int trackDescRes = intent.getIntExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeRes = intent.getIntExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string check. With the flag set,
                    // savePlaylist then rejects the null name and ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            		// Returns before any expander is created, so the check after the expansion
            		// never runs for this intent.
            		if (cancelRequested) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.playlistId);
                        playlist = null;
                        return;
                	} else {
                		final Resources resources = getResources();
                		if (resources != null) {
                    		// A new expander is made for each EXPAND and kept in the field, so
                    		// CANCEL and onDestroy can reach it. It copies the title, id, media
                    		// type, sort order, flags and options of the source playlist.
                    		expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.playlistTitle);
                    		if (expander != null) {
                    			try {
                            		// All four arrays are read before any track is added. If any
                            		// one of the resources is missing, the whole expansion fails
                            		// with a null playlist.
                            		final String[] files = resources.getStringArray(fileRes);
                                	final String[] titles = resources.getStringArray(trackTitleRes);
                                	final String[] descriptions = resources.getStringArray(trackDescRes);
                                	final String[] codes = resources.getStringArray(trackTypeRes);
                                	expander.mediaType = sourcePlaylist.mediaType;
                                	expander.sortOrder = sourcePlaylist.sortOrder;
                                	expander.flags = sourcePlaylist.flags;
                                	expander.options = sourcePlaylist.options;
        	                        playlist = expander.addTracks(files, titles, descriptions, codes).build();
                    			} catch (Resources.NotFoundException e) {
                    				e.printStackTrace();
                    				playlist = null;
                    			}
                        	} else {
                        		playlist = null;
                        	}
                		} else {
                			playlist = null;
                		}
                	}
            		// Checked after the build, so a cancellation wins even when a playlist was
            		// produced.
            		if (expander != null && expander.isCancellationRequested()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
            			setStatus(PlaylistStatus.EXPANDED);
    	                final Intent broadcastIntent = new Intent();
    	                broadcastIntent.setAction("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// The expanded playlist replaces the source playlist. Saving starts only
                    	// after the EXPANDED broadcast, so receivers get that broadcast before the
                    	// status moves to SAVING.
                    	currentPlaylist = playlist;
    	                broadcastIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
    	                sendBroadcast(broadcastIntent);
                    	if (saveAfterExpanding) {
                    		savePlaylist(playlist, filename);
                    	}
                    } else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } 
                } else {
        			// There is no current playlist to expand, so the error is sent with neither a
        			// filename nor a playlist id.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.action.SAVE".equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled. A null
                // playlist or a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME"));
            } else if ("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
		}
	}

	/**
	 * Returns a playlist only when the loader finished without cancelling or failing and the saved
	 * file is within the age limit. On every other path it returns null, and the status it sets
	 * tells why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
	        try {
	        	// The time is taken before loading, so the time spent reading the file does not
	        	// count toward its age.
	        	final long startCheckTime = System.currentTimeMillis();
				store.load(this, filename);
	        	if (!store.isCancellationRequested() && !store.hasFailed()) {
		        	final long fileTime = store.savedTimeMillis;
		        	final long elapsedTime = startCheckTime - fileTime;
		        	// A limit of zero or less turns the age check off. A negative elapsed time,
		        	// meaning the saved time is after the start time, counts as stale. Example:
		        	// with a limit of 86400000 ms and a file saved 90000000 ms before the start,
		        	// the elapsed time is 90000000, which is over the limit, so the status is
		        	// STALE and the result is null.
		        	if (maxAgeMillisecs > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillisecs)) {
		        		setStatus(PlaylistStatus.STALE);
		        	} else {
			        	playlist = store.toPlaylist(this);
				        setStatus(PlaylistStatus.FRESH);
		        	}
	        	}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader, which replaces store. Every path that does not finish
	 * the save, including a null or empty name and an IOException, ends in ERROR_SAVING and an
	 * error broadcast with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
    	boolean saved = false;
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
            	try {
					store.save(this, fileName);
	    			setStatus(PlaylistStatus.SAVED);
	    			saved = true;
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e1) {
                	e1.printStackTrace();
                }
            }
        }
    	// saved becomes true only after store.save returns. An exception skips both the SAVED
    	// status and the SAVED broadcast.
    	if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
    	}
	}

	/**
	 * Reads the stored status, so a caller gets the last recorded value even after the service has
	 * stopped. valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			final String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value. It runs on the worker thread for every status change made in onHandleIntent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * These helpers read the stored status, so any component with a ContextWrapper can call them
	 * whether or not the service is running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets a caller supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio322805_PlaylistManager.currentPlaylist = currentPlaylist;
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

	@Override
	public void onDestroy() {
		// The loader is not cancelled while the status is SAVING, so stopping the service does not
		// cut a save short.
		if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancelExpansion();
		}
		super.onDestroy();
	}

	/**
	 * The current status name lets receivers tell a cancellation from a failure. The filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	sendBroadcast(broadcastIntent);
	}
}
