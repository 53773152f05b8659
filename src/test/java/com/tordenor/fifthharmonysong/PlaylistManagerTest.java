/*
 * Exercises Audio322836_PlaylistManager, an IntentService whose jobs are action intents under
 * PREFIX, each naming the JSON file it works on. The playlist goes in and out through the static
 * setLoadedPlaylist and getLoadedPlaylist rather than through intents. Results are read from the
 * broadcast actions and their STATUS or PLAYLIST_ID extras. Each call to handle builds a new
 * service and runs one intent to completion on the test thread.
 */
package com.tordenor.fifthharmonysong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.tordenor.fifthharmonysong.Audio322836.PlaylistManager.";
    private static final String EXTRA = "com.tordenor.fifthharmonysong.PlaylistManager.extra.";
    private static final String FILE = "Audio322836_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent request(String action) {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    private Audio322836_PlaylistManager handle(Intent intent) {
        // create() followed by handleIntent() runs onHandleIntent synchronously, so broadcasts and
        // static state can be checked as soon as this returns.
        return Robolectric.buildIntentService(Audio322836_PlaylistManager.class, intent).create().handleIntent().get();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if nothing has been broadcast yet, because the index would be -1.
        return sent.get(sent.size() - 1);
    }

    /**
     * Builds a playlist from four parallel resource arrays of files, titles, descriptions and
     * track types; the tests expect three items from them.
     */
    private Playlist resourcePlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = "Audio322836/playlist_803053_702461_322836";
        return builder.fromResources(app, R.array.Audio322836_track_files, R.array.Audio322836_track_titles,
                R.array.Audio322836_track_descriptions, R.array.Audio322836_track_types).build();
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTracksOrderAndRepeat() {
        Playlist playlist = resourcePlaylist();
        playlist.order = Playlist.Order.SHUFFLE;
        playlist.repeatMode = Playlist.Repeat.ALL_TRACKS;
        // Index 2 is the last of the three items, so loading it back proves the current position
        // is saved along with the order and repeat mode.
        playlist.setCurrentIndex(2);
        Audio322836_PlaylistManager.setLoadedPlaylist(playlist);
        Audio322836_PlaylistManager manager = handle(request("SAVE"));
        assertEquals(PlaylistStatus.SAVED, Audio322836_PlaylistManager.getStatus(manager));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());

        // Clearing the static playlist first means that whatever getLoadedPlaylist returns
        // afterwards can only have come from the file.
        Audio322836_PlaylistManager.setLoadedPlaylist(null);
        handle(request("LOAD"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        // Status is read through the instance that saved, yet it reads FRESH after a different
        // instance has loaded.
        assertEquals(PlaylistStatus.FRESH, Audio322836_PlaylistManager.getStatus(manager));
        Playlist loaded = Audio322836_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(playlist.getItem(i).uri, loaded.getItem(i).uri);
            assertEquals(playlist.getItem(i).title, loaded.getItem(i).title);
        }
        assertEquals(playlist.playlistId, loaded.playlistId);
        assertEquals("Audio322836", loaded.audioFolder);
        assertEquals(Playlist.Order.SHUFFLE, loaded.order);
        assertEquals(Playlist.Repeat.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        // No save has happened yet in this test, so the load reports NOT_FOUND.
        handle(request("LOAD"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        Audio322836_PlaylistManager.setLoadedPlaylist(resourcePlaylist());
        handle(request("SAVE"));
        Thread.sleep(20);
        Audio322836_PlaylistManager.setLoadedPlaylist(null);
        // The file was written at least 20 ms earlier, which is more than the 10 ms maximum age,
        // so the load reports STALE and leaves the loaded playlist null.
        handle(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio322836_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void expandTurnsTheResourceArraysIntoItemsAndSaves() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = "Audio322836/playlist_803053_702461_322836";
        // Starts from a playlist that has an id but no items; EXPAND fills it from the arrays
        // whose resource ids are passed as extras.
        Audio322836_PlaylistManager.setLoadedPlaylist(builder.build());
        Audio322836_PlaylistManager manager = handle(request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio322836_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio322836_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio322836_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio322836_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // EXPANDED, carrying the playlist id, comes first, and SAVED follows because
        // SAVE_AFTER_EXPANDING is true.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(builder.playlistId, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio322836_PlaylistManager.getStatus(manager));
        Playlist expanded = Audio322836_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("track2.ogg", expanded.getItem(1).uri);
        assertEquals(app.getResources().getStringArray(R.array.Audio322836_track_titles)[1], expanded.getItem(1).title);
        assertEquals(TrackType.ASSET, expanded.getItem(1).trackType);
    }

    @Test
    public void cancelStopsTheJobsQueuedBehindIt() {
        Audio322836_PlaylistManager.setLoadedPlaylist(resourcePlaylist());
        Intent expand = request("EXPAND");
        org.robolectric.android.controller.IntentServiceController<Audio322836_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio322836_PlaylistManager.class, expand).create();
        // CANCEL goes straight to onStartCommand before the queued EXPAND is handled, so the
        // expand job finds itself cancelled when it runs.
        controller.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        controller.handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // A cancelled expand reports ERROR with status CANCELLED_EXPANDING, and no EXPANDED
        // broadcast is sent.
        assertEquals(PREFIX + "broadcast.ERROR", sent.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        for (Intent broadcast : sent) {
            assertNotEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcast.getAction());
        }
    }
}
