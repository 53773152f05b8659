/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It keeps the
 * result in a static field that other code reads through getPlaylist. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, which the static readStatus
 * helpers can read from any context. Outcomes are reported by broadcasts carrying action-specific
 * extras. A CANCEL intent is acted on in onStartCommand, on the main thread, so it can flag a load
 * or expansion that onHandleIntent is still running; onHandleIntent checks those flags once its
 * work returns.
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

public class Audio321529_PlaylistManager extends IntentService {

    public Audio321529_PlaylistManager() {
        super(Audio321529_PlaylistManager.class.getSimpleName());
    }

    /**
     * The playlist is static, so it outlives each service instance. It is replaced only after a
     * successful load or expansion, or through setPlaylist.
     */
    private static Playlist playlist;
    /**
     * These fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL, and it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {
            if ("com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancelExpansion();
                stopSelf();
            }
        }
        // The super call still queues the intent for onHandleIntent, where CANCEL falls into an
        // empty branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so destroying the service does not
        // stop a save that is in progress.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isLoading() || playlistLoader.isSaving()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancelExpansion();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day: 24*60*60*1000 = 86,400,000 ms, which fits in
                // an int.
                final long max_age_ms = intent.getLongExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // now load the playlist
                    final Playlist p = loadPlaylist(filename, max_age_ms);
                    // Cancellation is checked only after loadPlaylist returns. Any of the three
                    // flags turns the result into CANCELLED_LOADING, even when a playlist was
                    // read, and the static playlist is left as it was.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancellationRequested())
                            && (playlistExpander == null || !playlistExpander.isCancellationRequested())) {
                        if (p != null) {
                            final Intent i = new Intent();
                            i.setAction("com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so receivers that
                            // call getPlaylist see the new playlist.
                            playlist = p;
                            i.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        } else {
                            final Intent i = new Intent();
                            i.setAction("com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra holds whatever loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING. It stays LOADING when the loader failed or was
                            // cancelled without throwing.
                            i.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                final Playlist p = getPlaylist();
                String oldId = null;
                Playlist newPlaylist = null;
                if (p != null) {
                    oldId = p.playlistId;
                    // expanding...
                    final int files_id = intent.getIntExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles_id = intent.getIntExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptions_id = intent.getIntExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int track_types_id = intent.getIntExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean save_after = !"".equals(filename)
                            && intent.getBooleanExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrives before expansion starts returns early, before any
                    // expander is created.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.playlistId);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander keeps the old playlist id and title, and the other
                            // metadata is copied from p.
                            playlistExpander = new Playlist.PlaylistExpander(p.playlistId, p.playlistTitle);
                            if (playlistExpander != null) {
                                // Each resource id defaults to 0 when the extra is missing; 0
                                // names no array, so the build fails with ERROR_EXPANDING.
                                try {
                                    final String[] files = res.getStringArray(files_id);
                                    final String[] titles = res.getStringArray(titles_id);
                                    final String[] descriptions = res.getStringArray(descriptions_id);
                                    final String[] track_types = res.getStringArray(track_types_id);
                                    playlistExpander.title = p.title;
                                    playlistExpander.creator = p.creator;
                                    playlistExpander.annotation = p.annotation;
                                    playlistExpander.info = p.info;
                                    newPlaylist = playlistExpander.addTracks(files, titles, descriptions, track_types).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancel during addTracks or build wins
                    // over a playlist that was built.
                    if (playlistExpander != null && playlistExpander.isCancellationRequested()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    } else if (newPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        final Intent i = new Intent();
                        i.setAction("com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        playlist = newPlaylist;
                        i.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.playlistId);
                        sendBroadcast(i);
                        // Saving runs after the EXPANDED broadcast. A failed save sends its own
                        // ERROR broadcast later.
                        if (save_after)
                            savePlaylist(newPlaylist, filename);
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME");
                // Saves whatever the static playlist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(getPlaylist(), filename);
            } else if ("com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Only a successful save returns early with PLAYLIST_SAVED. Null or empty input and an
     * IOException both fall through to ERROR_SAVING. The loader field is replaced with one
     * wrapping p, so CANCEL and onDestroy act on this save.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                final Intent i = new Intent();
                i.setAction("com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null unless the load completed without being cancelled or failing and the playlist
     * is fresh enough.
     */
    private Playlist loadPlaylist(String filename, long max_age_ms) {
        Playlist p = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                boolean load = true;
                // now is taken before the load, so the time spent reading the file does not add to
                // the age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancellationRequested() || playlistLoader.hasFailed())
                    load = false;
                else {
                    // check age of playlist...
                    final long then = playlistLoader.savedTimeMillis;
                    final long delta = now - then;
                    // A max_age_ms of 0 or less turns off the age check. A negative delta, meaning
                    // a save time in the future, also counts as stale. Example: with a limit of
                    // 86,400,000 and a save 90,000,000 ms ago, the status becomes STALE and null
                    // is returned.
                    if (max_age_ms > 0 && (delta < 0 || delta > max_age_ms)) {
                        load = false;
                        updateStatus(PlaylistStatus.STALE);
                    }
                }

                // load the playlist if not already loading or cancelled...
                if (load) {
                    p = playlistLoader.toPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                }
            } catch (final FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * commit writes synchronously, so readStatus elsewhere sees the new status as soon as this
     * returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(
                "com.tordenor.fifthharmonysong.Audio321529.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always present; the filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        final Intent i = new Intent();
        i.setAction("com.tordenor.fifthharmonysong.Audio321529.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.FILENAME", filename);
        if (playlist_id != null)
            i.putExtra("com.tordenor.fifthharmonysong.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        sendBroadcast(i);
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist(Playlist p) {
        playlist = p;
    }

    /**
     * The result is UNKNOWN when no status was ever stored. A stored name that matches no constant
     * would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // read the last playlist status
        final SharedPreferences preferences = wrapper.getSharedPreferences(
                "com.tordenor.fifthharmonysong.Audio321529.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
