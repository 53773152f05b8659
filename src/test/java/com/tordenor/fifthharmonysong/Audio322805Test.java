/*
 * Drives one screen from start to finish. The test binds the playback service, opens the screen
 * from the launcher's list, injects a playlist through the manager's broadcast, and then asks for
 * track info from a row's context menu. The playlist's only asset does not exist, so reading its
 * tags fails. The test then checks that the screen shows the error toast and leaves neither
 * managed dialog up.
 */
package com.tordenor.fifthharmonysong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What this screen does unlike the others: a track whose clip cannot be opened gets an error toast. */
@RunWith(RobolectricTestRunner.class)
public class Audio322805Test {
    /** Held here: the binder keeps the service only weakly. */
    private final AudioService player = Robolectric.buildService(AudioService.class).create().get();

    @Test
    public void trackInfoOfAClipThatCannotBeOpenedShowsTheErrorToast() {
        Application app = RuntimeEnvironment.getApplication();
        // Makes the app's bindService return this service's binder, so the screen talks to the
        // instance held in the field instead of creating a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // A track's index in SCREENS is its row in the launcher list, so this click starts this
        // screen's intent.
        launcher.getListView().performItemClick(null, Arrays.asList(LauncherActivity.SCREENS).indexOf(Audio322805.class), 0);
        // The intent the launcher started is taken here, so the screen is built exactly as the
        // launcher would open it.
        Audio322805 screen = Robolectric.buildActivity(Audio322805.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The manager hands over a playlist whose one asset is not in the app
        Audio322805_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio322805/playlist_803053_702461_322805", null)
                .addTracks(new String[] {"missing.ogg"}, new String[] {"Missing"}, new String[] {""}, new String[] {"asset"}).build());
        // The action and default category must match the screen's receiver. Delivery only happens
        // once the main looper idles.
        app.sendBroadcast(new Intent("com.tordenor.fifthharmonysong.Audio322805.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // A long click returns true only if a listener handled it. The context menu then appears
        // as the latest alert dialog, and track info must be its first entry.
        assertTrue(recycler.findViewHolderForAdapterPosition(0).itemView.performLongClick());
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), entries.getAdapter().getItem(0).toString());
        // Picking the entry starts the tag read. The following idle runs whatever that read posts
        // back to the main thread.
        shadowOf(entries).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();

        // The progress dialog is removed and no info dialog follows
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        // The failure is reported only through this toast; no dialog is left behind.
        assertEquals(screen.getString(R.string.error_getting_track_info), ShadowToast.getTextOfLatestToast());
    }
}
