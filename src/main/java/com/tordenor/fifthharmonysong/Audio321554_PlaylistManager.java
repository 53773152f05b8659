package com.tordenor.fifthharmonysong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Handles Playlist operations: load/save, expand, cancel. */
public class Audio321554_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives this service instance and is shared with callers through
     * the static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /** Set status to UNKNOWN as default at start. */
    public Audio321554_PlaylistManager() {
        super("Audio321554_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /** Retrieve the current static playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Load a playlist from a stored file as a new object of class Playlist.
     * To do this, the method will call methods from a new Loader.
     * @param filename  The filename to load the playlist object from.
     * @param maxAge    The maximum age in milliseconds; 0 or less accepts any age.
     * @return  A Playlist built if loaded successfully, or <code>null</code> anyway.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        long now, diffAge;
        Playlist playlist = null;

        // load from a file
        loader = new Playlist.PlaylistLoader();
        if (loader != null) try {
            // Reference time taken before loading, so the age check does not count the time spent
            // reading the file.
            now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancellationRequested() && !loader.hasFailed()) {
                // Age is now minus the loader's saved time; e.g. now 100000, modified 40000
                // gives 60000 ms.
                diffAge = now - loader.savedTimeMillis;
                // With maxAge 0 or less any age is accepted. A negative age (modified in the
                // future) counts as stale, as does one above maxAge, and then no playlist is
                // built.
                if (maxAge > 0L && (diffAge < 0L || diffAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // build a playlist from a file
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // A missing file and a read failure both return null, but with distinct statuses that
            // the caller passes on in the NOT_LOADED broadcast.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /** Read last persisted Playlist Manager status.
     * @param context   The Activity context to retrieve the last persisted status from.
     * @return          The read status, or <code>PlaylistStatus.UNKNOWN</code> (the default) if none was found.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Same preferences name and key as setStatus; the two must match, or status queries from
        // activities read only UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.tordenor.fifthharmonysong.Audio321554.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    /** Set the current static playlist. */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio321554_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /** Save given playlist to a file.
     * To do this, the method will instantiate a new Loader.
     * @param playlist The Playlist to be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty filename, or null playlist, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction("com.tordenor.fifthharmonysong.Audio321554.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentBroadcast.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intentBroadcast);
                // Return keeps a successful save from reaching the error status below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Set current Playlist Manager status, and persist it. */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences("com.tordenor.fifthharmonysong.Audio321554.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                // commit writes synchronously, so a reader in another component sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    /** Sends the current status as an error broadcast, with the playlist filename or Id if given.
     * @param filename          The playlist filename, if applicable.
     * @param playlistId        The Playlist Id, if applicable.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.tordenor.fifthharmonysong.Audio321554.PlaylistManager.broadcast.ERROR");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the status set just before, so callers must call setStatus first.
        intentBroadcast.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intentBroadcast.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intentBroadcast.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intentBroadcast);
    }

    /** Query for a Playlist Manager service status.
     * @param context   The Activity context to query the status to.
     * @return <code>true</code> if an expansion is being performed by this class.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Query for a Playlist Manager service status.
     * @param context   The Activity context to query the status to.
     * @return <code>true</code> if the load or an expansion is being performed by this class.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /** Query for a Playlist Manager service status.
     * @param context   The Activity context to query the status to.
     * @return <code>true</code> if a save or an expansion is being performed by this class.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /** Service lifecycle: when created. Nothing is done here. */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /** Service lifecycle: when destroyed. Cancels a running load or expansion. */
    @Override
    public void onDestroy() {
        // A save in progress is never cancelled on destroy, so a write is not cut off midway.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancelExpansion();
        super.onDestroy();
    }

    /** Service lifecycle: when used. Handles call intents. */
    @Override
    protected void onHandleIntent(Intent intent) {

        String action, filename;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        boolean savePlaylist;
        long maxAge;

        // Gets data from the incoming Intent
        if (intent != null) {

            action = intent.getAction();

            if ("com.tordenor.fifthharmonysong.Audio321554.PlaylistManager.action.LOAD".equals(action)) {
                // Store "Load playlist" state
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME");

                // Default maximum age is 86400000 ms, one day.
                maxAge = intent.getLongExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                             86400000L);

                if (filename == null || "".equals(filename)) {

                    // Set the error status
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Report the error
                    broadcastError(filename, null);

                } else {
                    // Load the playlist from a file
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loading and wins over a loaded playlist, so a
                    // cancelled load never replaces currentPlaylist.
                    if (cancelled || loader != null && loader.isCancellationRequested() || expander != null && expander.isCancellationRequested()) {

                        // Set the canceled status
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction("com.tordenor.fifthharmonysong.Audio321554.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast is sent, so receivers
                        // reading it see the new playlist. Status stays FRESH here, as set by
                        // loadPlaylist.
                        currentPlaylist = playlist;
                        intentBroadcast.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intentBroadcast);
                    } else {

                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction("com.tordenor.fifthharmonysong.Audio321554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
                        // loader reported finished or cancelled.
                        intentBroadcast.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.STATUS", status.name());
                        intentBroadcast.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intentBroadcast);
                    }
                }

            } else if ("com.tordenor.fifthharmonysong.Audio321554.PlaylistManager.action.EXPAND".equals(action)) {
                // Store "Expand playlist" state
                setStatus(PlaylistStatus.EXPANDING);

                // A snapshot of the static field, so a concurrent setCurrentPlaylist does not
                // change which playlist gets expanded.
                Playlist playlist, original = currentPlaylist;
                String playlistId;
                if (original != null) {
                    // Backup values
                    playlistId = original.playlistId;

                    // Gets the string array resource ids of the tracks
                    filesResId = intent.getIntExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Gets destination file, & if it should be saved after expanding
                    filename = intent.getStringExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    savePlaylist = !"".equals(filename)
                            && intent.getBooleanExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {

                        // Set the canceled status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, original.playlistId);

                        playlist = null;
                        return;

                    } else {

                        Resources resources = getResources();
                        if (resources != null) {

                            // instantiate a builder
                            expander = new Playlist.PlaylistExpander(original.playlistId, original.playlistTitle);

                            // expand from provided arrays (resources) and build Playlist object
                            if (expander != null) {

                                // A missing resource id extra is 0, which names no array: the
                                // expansion then fails with ERROR_EXPANDING.
                                try {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // copy author, description, genre & language from original Playlist to the Builder
                                    expander.author = original.author;
                                    expander.description = original.description;
                                    expander.genre = original.genre;
                                    expander.language = original.language;

                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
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
                    // A cancel that arrives during building is caught here and takes precedence
                    // over a built playlist.
                    if (expander != null && expander.isCancellationRequested()) {

                        // Set the canceled status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);

                    } else if (playlist != null) {

                        // Set status before broadcasting the new status
                        setStatus(PlaylistStatus.EXPANDED);

                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction("com.tordenor.fifthharmonysong.Audio321554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intentBroadcast.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                        sendBroadcast(intentBroadcast);

                        // Optionally save the Playlist for later use
                        if (savePlaylist) {
                            // Saving runs after the expanded broadcast, so receivers may be
                            // notified before the file exists.
                            savePlaylist(playlist, filename);
                        }
                    } else {

                        // Set status before broadcasting the new status
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {

                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Neither filename nor id is known when there is no current playlist.
                    broadcastError(null, null);
                }

            } else if ("com.tordenor.fifthharmonysong.Audio321554.PlaylistManager.action.SAVE".equals(action)) {
                // Store "Save playlist" state
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);

            } else if ("com.tordenor.fifthharmonysong.Audio321554.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /** Service lifecycle: when started; handles the cancel action directly.
     * @return  The value returned by the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled before the superclass queues the intent, so the flag and cancel requests reach
        // the running worker at once.
        if (intent != null
                && "com.tordenor.fifthharmonysong.Audio321554.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancelExpansion();
            // After stopSelf, onDestroy repeats the cancellation on loader and expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
