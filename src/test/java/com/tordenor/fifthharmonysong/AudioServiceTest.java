/*
 * Drives AudioService under Robolectric: a START intent creates the service, and its binder hands
 * back the service object so tests can call it directly. Each test sets a playlist, sends action
 * intents through the controller and advances the main looper to simulate playback time. Because
 * every clip is given a length of 1000 ms, playFor(1000) carries playback to the end of a track.
 * Assertions read STATE_CHANGED broadcasts through states(), which clears the record, so each call
 * sees only the states sent since the previous call.
 */
package com.tordenor.fifthharmonysong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by every extra key the service reads or sends, such as TRACK_INDEX, STATE and
     * CURRENT_ITEM.
     */
    private static final String EXTRA = "com.tordenor.fifthharmonysong.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;

    /**
     * Runs before each test, so each test gets a new service and the one-second media rule set by
     * this method.
     */
    @Before
    public void bind() {
        // Every clip lasts a second and is ready at once, as a decoder would report
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent start = new Intent("com.tordenor.fifthharmonysong.audio.action.START").putExtra(EXTRA + "PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder's serviceReference yields the running service; tests then call setPlaylist,
        // setRepeatMode and the getters on it without going through intents.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceReference.get();
    }

    private Playlist assets() {
        return new Playlist("Audio322836/test", null, new ArrayList<>(Arrays.asList(
                new AudioItem("One", null, "track1.ogg", TrackType.ASSET),
                new AudioItem("Two", null, "track2.ogg", TrackType.ASSET))));
    }

    /**
     * startCommand passes flags 0 and start id 1; idling the main looper afterwards runs the
     * posted work, so the resulting broadcasts exist before the caller asserts on them. The tests
     * pass -1 where they do not pick a track.
     */
    private void send(String action, int trackIndex) {
        controller.withIntent(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", trackIndex)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper clock forward, and the shadow media player advances playback with it,
     * so completion and scheduled errors fire within that span.
     */
    private void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The STATE_CHANGED states sent since the last call, each with its current item's title. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                // Any state broadcast that lacks the DEFAULT category fails the test at this
                // point.
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                AudioItem item = intent.getParcelableExtra(EXTRA + "CURRENT_ITEM");
                states.add(intent.getStringExtra(EXTRA + "STATE") + " " + item.title);
            }
        }
        // Clearing here keeps consecutive calls disjoint: a second call right after the first
        // returns an empty list.
        shadowOf(app).clearBroadcastIntents();
        return states;
    }

    @Test
    public void playsAssetTracksInTurnUntilTheEnd() {
        Playlist playlist = assets();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), -1);
        assertEquals(Arrays.asList("Preparing One", "Playing One"), states());
        assertEquals("One", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());

        // At 1000 ms the first track completes, and the service moves straight to the second
        // without any stop state in between.
        playFor(1000);
        assertEquals(Arrays.asList("Preparing Two", "Playing Two"), states());
        assertEquals(1, playlist.getCurrentIndex());
        // The end of the last track with no repeat gives a single Stopped state, and the
        // now-playing text falls back to the no_track string.
        playFor(1000);
        assertEquals(Arrays.asList("Stopped Two"), states());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void endOfTheLastTrackWrapsWhenAllRepeat() {
        service.setPlaylist(assets());
        service.setRepeatMode(Playlist.Repeat.ALL_TRACKS);
        // Starting at index 1, the last item, with ALL_TRACKS means that its completion wraps to
        // index 0 instead of stopping.
        send(service.getPlayAction(), 1);
        playFor(1000);
        assertEquals(Arrays.asList("Preparing Two", "Playing Two", "Preparing One", "Playing One"), states());
    }

    @Test
    public void pausesAndResumesWhereItWas() {
        service.setPlaylist(assets());
        send(service.getPlayAction(), 0);
        playFor(400);
        send(service.getPauseAction(), -1);
        // The position is captured after the pause, and a further 400 ms must leave it unchanged.
        int position = service.getCurrentPosition();
        playFor(400);
        assertEquals(position, service.getCurrentPosition());
        // Play with index 0 on the paused track resumes it: the expected states show no second
        // Preparing, and the position keeps growing from where it stopped.
        send(service.getPlayAction(), 0);
        playFor(100);
        assertEquals(Arrays.asList("Preparing One", "Playing One", "Paused One", "Playing One"), states());
        assertTrue(service.getCurrentPosition() > position);
    }

    @Test
    public void nextAndPreviousFollowTheShuffleOrderAndRepeat() {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            items.add(new AudioItem("T" + i, null, "/sdcard/t" + i + ".ogg", TrackType.FILE));
        }
        Playlist playlist = new Playlist("Audio322836/shuffled", null, items);
        playlist.order = Playlist.Order.SHUFFLE;
        List<Integer> order = new ArrayList<>();
        // Stepping the not-yet-started shuffled playlist until next returns false records its
        // shuffle order; titles are "T" plus the index, so states can be matched against that
        // order.
        while (playlist.next(Playlist.ChangeSource.MANUAL)) {
            order.add(playlist.getCurrentIndex());
        }
        service.setPlaylist(playlist);
        send(service.getPlayAction(), order.get(0));
        for (int i = 1; i < 5; i++) {
            send(service.getNextAction(), -1);
            assertEquals(order.get(i), (Integer) playlist.getCurrentIndex());
        }
        // Discards the states gathered while stepping, so the next check sees only what the extra
        // next action produces.
        states();
        send(service.getNextAction(), -1);
        // Next past the end with no repeat sends no state at all.
        assertEquals(Arrays.asList(), states());

        service.setRepeatMode(Playlist.Repeat.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals(Arrays.asList("Preparing T" + order.get(0), "Playing T" + order.get(0)), states());
        // From the wrapped first shuffled track, previous goes back to the last one in the shuffle
        // order, order.get(4).
        send(service.getPreviousAction(), -1);
        assertEquals(order.get(4), (Integer) playlist.getCurrentIndex());
    }

    @Test
    public void failingTracksAreSkippedThenErrorIsBroadcast() {
        // missing.ogg fails as soon as its data source is set, while broken.ogg loads and then
        // reports an error 50 ms into playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.ogg"), new IOException("missing"));
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
        broken.scheduleErrorAtOffset(50, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/broken.ogg"), broken);
        service.setPlaylist(new Playlist("Audio322836/bad", null, new ArrayList<>(Arrays.asList(
                new AudioItem("Missing", null, "/sdcard/missing.ogg", TrackType.FILE),
                new AudioItem("Broken", null, "/sdcard/broken.ogg", TrackType.FILE)))));
        send(service.getPlayAction(), 0);
        playFor(100);

        assertTrue(service.isStopped());
        // Both tracks fail, leaving the service stopped with two errors counted, yet only one
        // ERROR broadcast is sent, naming the last track tried.
        assertEquals(2, service.errorCount);
        List<String> errors = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.tordenor.fifthharmonysong.broadcast.ERROR")) {
                errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }
        assertEquals(Arrays.asList(app.getString(R.string.unable_to_play, "Broken")), errors);
    }
}
