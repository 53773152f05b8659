/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: onHandleIntent takes
 * queued LOAD, EXPAND and SAVE intents one at a time on a worker thread, while onStartCommand acts
 * on CANCEL on the main thread. A load reads a saved playlist through Playlist.PlaylistLoader, an
 * expand builds a new playlist from the static current playlist plus four string-array resources,
 * and a save writes the current or newly expanded playlist to a file. Results go out as broadcasts
 * in the default category carrying the filename, playlist id or status name. Each PlaylistStatus
 * is kept in a field and also committed to private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks can read it through any context. The static current playlist is
 * shared by all requests: LOAD and EXPAND replace it on success, and EXPAND and SAVE read it.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio322811_PlaylistManager extends IntentService {
    private static final String TOPIC = "com.tordenor.fifthharmonysong.Audio322811.PlaylistManager.";

    protected static final String ACTION_EXPAND = TOPIC + "action.EXPAND";
    protected static final String ACTION_LOAD = TOPIC + "action.LOAD";
    protected static final String ACTION_SAVE = TOPIC + "action.SAVE";
    protected static final String ACTION_CANCEL = TOPIC + "action.CANCEL";

    protected static final String EXTRA_FILES_RES_ID = "com.tordenor.fifthharmonysong.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.tordenor.fifthharmonysong.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tordenor.fifthharmonysong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.tordenor.fifthharmonysong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_FILENAME = "com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_PLAYLIST_ID = "com.tordenor.fifthharmonysong.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.tordenor.fifthharmonysong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tordenor.fifthharmonysong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions sent back to callers; each is sent with CATEGORY_DEFAULT, so a receiver's
     * intent filter must include that category to match.
     */
    protected static final String PLAYLIST_EXPANDED_ACTION = TOPIC + "broadcast.PLAYLIST_EXPANDED";
    protected static final String PLAYLIST_LOADED_ACTION = TOPIC + "broadcast.PLAYLIST_LOADED";
    protected static final String PLAYLIST_NOT_LOADED_ACTION = TOPIC + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String PLAYLIST_SAVED_ACTION = TOPIC + "broadcast.PLAYLIST_SAVED";
    protected static final String ERROR_ACTION = TOPIC + "broadcast.ERROR";
    /**
     * Key under which broadcasts carry the PlaylistStatus name as a string.
     */
    protected static final String EXTRA_STATUS = "com.tordenor.fifthharmonysong.PlaylistManager.extra.STATUS";

    /**
     * Used by onHandleIntent on the worker thread and by onStartCommand and onDestroy on the main
     * thread, hence volatile; each load or save replaces the loader and each expand replaces the
     * expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Last status given to setStatus; broadcastError and the NOT_LOADED broadcast read it, so the
     * status must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not reset anywhere here, so once set every later load and expand
     * handled by this service instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Process-wide playlist shared by all requests and by callers through the static accessors; as
     * a static it outlives any one service instance.
     */
    private static Playlist currentPlaylist;

    public Audio322811_PlaylistManager() {
        super("Audio322811_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only if loading ended without cancel or failure and the saved copy is
     * fresh; otherwise returns null with status STALE when too old, NOT_FOUND or ERROR_LOADING on
     * exceptions, or still LOADING (set by the caller) on cancel or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancellationRequested() && !loader.hasFailed()) {
                    long age = now - loader.savedTimeMillis;
                    // A maxAge of zero or less turns the age check off; a negative age, meaning a
                    // save time later than now, also counts as stale. Example: maxAge 86400000 and
                    // a save 90000000 ms before now gives age 90000000 > maxAge, so STALE and
                    // null.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);    // Too old to recycle
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);    // OK to recycle
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context without a reference to
     * the running service; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.
                getSharedPreferences("com.tordenor.fifthharmonysong.Audio322811.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Proceeds only for a non-null playlist and a non-empty filename; on success it sets SAVED,
     * broadcasts PLAYLIST_SAVED with the filename and returns early, while bad arguments or an
     * IOException fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);

                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists it; commit writes synchronously, so a getStatus
     * call made afterwards from another component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "com.tordenor.fifthharmonysong.Audio322811.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR_ACTION with the current status name, so callers set the specific error status
     * first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_ACTION);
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

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here, and isSaving below counts it as saving as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone so the write can finish; otherwise an
        // active load or save is marked CANCELLED, and a pending or running expansion is
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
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
                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename is reported as ERROR_LOADING without creating a
                // loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Checked after loading so a cancel that arrived while the file was read wins
                    // over any result, reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancellationRequested()) || (expander != null && expander.isCancellationRequested())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before the
                            // broadcast goes out, so receivers can fetch it with
                            // getCurrentPlaylist.
                            Audio322811_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcastIntent);
                        } else {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader reported failure without
                            // an exception.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the expansion works from one playlist even if the
                // shared one is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    // Kept so error broadcasts can still name the playlist when no expanded
                    // playlist is built.
                    String expandedPlaylistId = playlist.playlistId;
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saving = (!"".equals(fileName))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the source's id and playlist title, and the
                            // copied title, author, description and version carry the rest of its
                            // metadata into the built playlist.
                            expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.playlistTitle);
                            if (expander != null) {
                                // A missing resource id extra is 0, which names no array; the
                                // expansion then fails with ERROR_EXPANDING.
                                try {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.title = playlist.title;
                                    expander.author = playlist.author;
                                    expander.description = playlist.description;
                                    expander.version = playlist.version;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // A built playlist counts only when the expander saw no cancel request; a
                    // cancel during expansion gives CANCELLED_EXPANDING and no EXPANDED broadcast.
                    if (expander == null || !expander.isCancellationRequested()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // EXPANDED is broadcast before any save, so receivers get it first and
                            // then a SAVED or error broadcast.
                            Audio322811_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            sendBroadcast(broadcastIntent);
                            if (saving) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, expandedPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    // No current playlist exists to expand, so there is no playlist id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null current playlist ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here on the main thread, because onHandleIntent handles intents
            // one at a time and would reach it only after the running request ends; the flag and
            // cancel requests let a running load or expand stop, and stopSelf asks the service to
            // stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancelExpansion();
                }
                stopSelf();
            }
        }
        // The super call still queues the CANCEL intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
