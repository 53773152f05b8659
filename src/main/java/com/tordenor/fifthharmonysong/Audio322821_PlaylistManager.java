/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. It records a PlaylistStatus both in a volatile field and
 * in private shared preferences, so other components can poll it through the static getStatus
 * helpers. A loaded or expanded playlist is kept in a static field that ACTION_EXPAND and
 * ACTION_SAVE then read, so a load (or setCurrentPlaylist) must come first. Cancellation arrives
 * through onStartCommand on the main thread, which flags the loader and expander the worker is
 * using; the worker checks those flags after its work returns.
 */
package com.tordenor.fifthharmonysong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio322821_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.tordenor.fifthharmonysong.Audio322821.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.tordenor.fifthharmonysong.Audio322821.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.tordenor.fifthharmonysong.Audio322821.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.tordenor.fifthharmonysong.Audio322821.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.tordenor.fifthharmonysong.Audio322821.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.tordenor.fifthharmonysong.Audio322821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.tordenor.fifthharmonysong.Audio322821.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.tordenor.fifthharmonysong.Audio322821.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.tordenor.fifthharmonysong.Audio322821.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tordenor.fifthharmonysong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.tordenor.fifthharmonysong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.tordenor.fifthharmonysong.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.tordenor.fifthharmonysong.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tordenor.fifthharmonysong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.tordenor.fifthharmonysong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.tordenor.fifthharmonysong.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.tordenor.fifthharmonysong.PlaylistManager.extra.STATUS";

	/**
	 * 24*60*60*1000 = 86,400,000 ms, one day; the int product fits below Integer.MAX_VALUE before
	 * it widens to long. Used when a load intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_CACHE_AGE_MILLISECS = 24 * 60
			* 60 * 1000;

	private static final String PREFS_NAME = "com.tordenor.fifthharmonysong.Audio322821.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Set only by ACTION_CANCEL in onStartCommand and never cleared here, so later load or expand
	 * requests on this instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio322821_PlaylistManager() {
		super("Audio322821_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			String statusString = prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand may end
		// with a save.
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An in-flight save is left to finish when the service stops; only a loading loader is
		// flagged cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancelExpansion();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_CACHE_AGE_MILLISECS);
				// A null or empty filename fails at once with ERROR_LOADING and never creates a
				// loader.
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation wins over a result, so a playlist that finished loading just
					// before a cancel is discarded.
					if (cancelled
							|| ((loader != null) && (loader.isCancellationRequested()))
							|| ((expander != null) && (expander
									.isCancellationRequested()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// No status is set here; it stays FRESH as set by loadPlaylist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio322821_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} else {
						// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed or was cancelled
						// without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				Playlist playlist = Audio322821_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descrResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				// Expansion works on the current static playlist; without one it ends with
				// ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
				if (playlist != null) {
					playlistId = playlist.playlistId;
					filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					descrResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this check; savePlaylist later rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent
								.getBooleanExtra(
										EXTRA_SAVE_AFTER_EXPANDING,
										false);
					}
					// A cancel seen before building returns early without any expander being
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.playlistId, playlist.playlistTitle);
							if (expander != null) {
								// The resource ids default to 0 when the extras are absent, and
								// getStringArray throws for an id that does not resolve; the
								// expansion then fails with ERROR_EXPANDING.
								try {
									final String files[] = resources
											.getStringArray(filesResId);
									final String titles[] = resources
											.getStringArray(titlesResId);
									final String descriptions[] = resources
											.getStringArray(descrResId);
									final String trackTypes[] = resources
											.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander currentExpander = expander;
									// Playlist-level metadata is copied onto the expander so the
									// built playlist keeps it alongside the added tracks.
									currentExpander.description = playlist.description;
									currentExpander.author = playlist.author;
									currentExpander.genre = playlist.genre;
									currentExpander.category = playlist.category;
									expanded = currentExpander
											.addTracks(files, titles, descriptions,
													trackTypes).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// Checked before the result, so an expansion cancelled midway reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if ((expander != null) && (expander.isCancellationRequested())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						// EXPANDED is set before any save, which then moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, so a later ACTION_SAVE
						// writes the expanded version.
						Audio322821_PlaylistManager.setCurrentPlaylist(expanded);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expanded.playlistId);
						sendBroadcast(broadcastIntent);
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; with none, or with a null or empty filename,
				// the result is ERROR_SAVING.
				savePlaylist(Audio322821_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread for every start before the intent is queued for the worker, so a
	 * cancel takes effect at once instead of waiting behind queued work. The cancel intent is
	 * still passed to super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancelExpansion();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Leaves the new loader in the field so a cancel or onDestroy can flag it while load runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured up to the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader was cancelled or failed without throwing, null is returned and
				// the status is left unchanged.
				if ((!loader.isCancellationRequested()) && (!loader.hasFailed())) {
					long delta = now - loader.savedTimeMillis;
					// A max age of zero or less turns off the age check. With the one-day default,
					// a file saved 3,600,000 ms before now gives delta 3,600,000 and is FRESH; one
					// saved 90,000,000 ms before is STALE and yields null. A negative delta, a
					// save time after now, also counts as STALE.
					if ((maxAgeMilliseconds <= 0)
							|| ((delta >= 0) && (delta <= maxAgeMilliseconds))) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null)
				&& (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The save runs through a loader wrapping the playlist and is stored in the field, so
			// onStartCommand can still flag it cancelled; onDestroy skips it while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the preference are both updated; commit writes synchronously, so a getStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus statusValue) {
		status = statusValue;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, statusValue.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status first, because the broadcast carries the status name; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

}
