/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist file and checks its age. EXPAND builds a new playlist from the shared current playlist
 * plus four string-array resources and can then save it. SAVE writes the current playlist to a
 * file. Results go out as broadcasts, and every status change is also written to private shared
 * preferences so the static helpers can report progress to other components. LOAD or
 * setCurrentPlaylist must run first for EXPAND and SAVE to have a playlist, and CANCEL is acted on
 * in onStartCommand so it can interrupt work already running.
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

public class Audio321562_PlaylistManager extends IntentService {
    /**
     * Last status passed to setStatus, which broadcastError reads for the STATUS extra; volatile
     * because onDestroy reads it on the main thread while onHandleIntent writes it on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save; onStartCommand and onDestroy mark it CANCELLED from the
     * main thread while the worker thread uses it, so it must be volatile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander of the current EXPAND job, cancelled from the main thread by onStartCommand or
     * onDestroy.
     */
    private volatile Playlist.PlaylistExpander expansion;
    /**
     * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives a single service instance: set on a successful LOAD or EXPAND or
     * through setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio321562_PlaylistManager() {
        super("Audio321562_PlaylistManager");
    }

    /**
     * Returns the playlist only when loading finished without cancellation or failure and the file
     * is young enough; otherwise returns null with status NOT_FOUND, ERROR_LOADING or STALE, or,
     * on cancellation or a failure without exception, leaves the status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // The time is taken before loading, so the age does not include the time spent
                // reading the file.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if ((!this.playlistFile.isCancellationRequested()) && (!this.playlistFile.hasFailed())) {
                    long ageMillis = now - this.playlistFile.savedTimeMillis;
                    // A maxAgeMillis of zero or less turns the age check off, and a negative age,
                    // from a save time later than now, counts as stale. With the default
                    // 86,400,000 ms, a file saved 90,000,000 ms ago is STALE and the caller gets
                    // null.
                    if ((maxAgeMillis <= 0) || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = this.playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Broadcasts PLAYLIST_SAVED with the filename on success; a null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistLoader(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            this.playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The STATUS extra is taken from the current status, so callers set the specific error status
     * before calling this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.tordenor.fifthharmonysong.Audio321562.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor sharePrefEdit = prefs.edit();
            if (sharePrefEdit != null) {
                sharePrefEdit.putString("STATUS", newStatus.name());
                sharePrefEdit.commit();
            }
        }
    }

    /**
     * Reports UNKNOWN until setStatus has written once; the stored string is always an enum name
     * written by setStatus, so valueOf can map it back.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        SharedPreferences prefs = ctx
            .getSharedPreferences("com.tordenor.fifthharmonysong.Audio321562.PlaylistManager", Context.MODE_PRIVATE);
        return (prefs == null || !prefs.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(prefs
            .getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
     * which handles intents one by one; this lets CANCEL stop a load or expansion that is already
     * running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expansion != null) {
                    expansion.cancelExpansion();
                }
                stopSelf();
            }
        }
        // A CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME");
                // The age limit defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading and wins over any result: a CANCEL
                    // that arrived during the load yields CANCELLED_LOADING even if a playlist was
                    // read.
                    if ((cancelled) || ((playlistFile != null) && playlistFile.isCancellationRequested())
                        || ((expansion != null) && expansion.isCancellationRequested())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent error = new Intent();
                        error.setAction("com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.STATUS", status.name());
                        error.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(error);
                    } else {
                        Intent done = new Intent();
                        done.setAction("com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        done.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast so receivers can read it
                        // through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        done.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(done);
                    }
                }
            } else if ("com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Works on a snapshot of the shared playlist, so a later change to currentPlaylist
                // does not affect this run.
                Playlist origin = currentPlaylist;
                boolean save = false;
                String filename = null;
                String origId = null;
                if (origin == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(filename, origId);
                } else {
                    origId = origin.playlistId;
                    int filesResId = intent
                        .getIntExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                        "com.tordenor.fifthharmonysong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                        "com.tordenor.fifthharmonysong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                        "com.tordenor.fifthharmonysong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so SAVE_AFTER_EXPANDING can still be true;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(
                            "com.tordenor.fifthharmonysong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origin.playlistId);
                        return;
                    } else {
                        if (origin != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expanded playlist keeps the original id and title, and below
                                // copies version, format, description and extras from it.
                                expansion = new Playlist.PlaylistExpander(origin.playlistId, origin.playlistTitle);
                                if (expansion != null) {
                                    // A missing extra gives resource id 0, which is not a valid
                                    // array id: getStringArray throws, the playlist stays null and
                                    // ERROR_EXPANDING is reported below.
                                    try {
                                        String[] files = resources.getStringArray(filesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descriptionsResId);
                                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                                        expansion.version = origin.version;
                                        expansion.format = origin.format;
                                        expansion.description = origin.description;
                                        expansion.extras = origin.extras;
                                        playlist = expansion.addTracks(files, titles, descriptions, trackTypes).build();
                                    } catch (Resources.NotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Cancellation of the expander during addTracks or build takes priority over
                    // any result.
                    if ((expansion != null) && expansion.isCancellationRequested()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent done = new Intent();
                            done.setAction("com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            done.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting, so a following
                            // SAVE writes the expanded version.
                            currentPlaylist = playlist;
                            done.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            sendBroadcast(done);
                        }
                        // Saving comes after the EXPANDED status and broadcast, so listeners get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist overwrites this status with SAVED or ERROR_SAVING; a null
                // currentPlaylist gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                    intent.getStringExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME"));
            } else

            if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    public final static String ACTION_LOAD = "com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND = "com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = "com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL = "com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.action.CANCEL";
    /**
     * The load, expand and save filename extras share one key, so one FILENAME extra serves every
     * action and broadcast.
     */
    public final static String EXTRA_LOAD_FILENAME = "com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_LOAD_MAX_AGE_MILLISECS = "com.tordenor.fifthharmonysong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_EXPAND_FILES_RES_ID = "com.tordenor.fifthharmonysong.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_EXPAND_TITLES_RES_ID = "com.tordenor.fifthharmonysong.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_EXPAND_DESCRIPTIONS_RES_ID = "com.tordenor.fifthharmonysong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_EXPAND_TRACK_TYPES_RES_ID = "com.tordenor.fifthharmonysong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_EXPAND_FILENAME = "com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_EXPAND_SAVE_AFTER_EXPANDING = "com.tordenor.fifthharmonysong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_SAVE_FILENAME = "com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_STATUS = "com.tordenor.fifthharmonysong.PlaylistManager.extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID = "com.tordenor.fifthharmonysong.PlaylistManager.extra.PLAYLIST_ID";
    public final static String BROADCAST_PLAYLIST_LOADED = "com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = "com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = "com.tordenor.fifthharmonysong.Audio321562.PlaylistManager.broadcast.ERROR";
    /**
     * Must match the preferences file name used in setStatus and readStatus.
     */
    public final static String SHARED_PREF_FILE = "com.tordenor.fifthharmonysong.Audio321562.PlaylistManager";
    public final static String SHARED_PREF_STATUS = "STATUS";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader still busy while the status is SAVING is left to finish; otherwise a running
        // load or save is marked CANCELLED, and any pending or running expansion is cancelled
        // below.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
            && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expansion != null) && (expansion.isPending() || expansion.isRunning())) {
            expansion.cancelExpansion();
        }
        super.onDestroy();
    }
}
