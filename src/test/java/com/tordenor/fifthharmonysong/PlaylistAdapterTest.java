package com.tordenor.fifthharmonysong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /** Stands in for a screen: the adapter's listeners, and the Activity that gets context items. */
    public static class Screen extends Activity
            implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
        int clicked = -1;
        int menuPosition = -1;
        ContextMenu menu;
        MenuItem chosen;

        @Override
        public void onTrackClick(int position) {
            clicked = position;
        }

        @Override
        public void onCreateTrackContextMenu(ContextMenu menu, int position) {
            menuPosition = position;
            this.menu = menu;
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            chosen = item;
            return true;
        }
    }

    private Screen screen;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.setContentView(R.layout.audio_main);
    }

    @Test
    public void rowsReportTapAndLongPressAndMarkTheCurrentTrack() {
        Playlist playlist = new Playlist("Test/list", "Test", Arrays.asList(
                new AudioItem("One", "First", "one.ogg", TrackType.ASSET),
                new AudioItem("Two", "Second", "two.ogg", TrackType.ASSET)));
        playlist.setCurrentIndex(1);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(screen));
        recycler.setAdapter(new PlaylistAdapter(screen, screen, screen, playlist, R.layout.audio_list_row_audio322836));
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("One", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("Second", ((TextView) second.findViewById(R.id.description)).getText().toString());
        assertFalse(first.isActivated());
        assertTrue(second.isActivated());

        second.performClick();
        assertEquals(1, screen.clicked);

        assertTrue(second.performLongClick());
        assertEquals(1, screen.menuPosition);
        screen.menu.performIdentifierAction(1, 0);
        assertEquals(6, screen.chosen.getGroupId());
    }

    @Test
    public void musicControlsInflateFromTheStubWithTheClassesTheScreensCastTo() {
        ViewStub stub = (ViewStub) screen.findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        stub.inflate();

        assertTrue(screen.findViewById(R.id.music_controls) instanceof LinearLayout);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertTrue(screen.findViewById(id) instanceof ImageButton);
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            assertTrue(screen.findViewById(id) instanceof TextView);
        }
        assertTrue(screen.findViewById(R.id.seekbar) instanceof SeekBar);
        assertTrue(screen.findViewById(R.id.contentAdLayout) instanceof LinearLayout);
    }

    @Test
    public void optionsMenuHoldsEveryItemTheScreensHandle() {
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);

        for (int id : new int[] {R.id.share, R.id.refresh, R.id.shuffle_mode, R.id.repeat_mode, R.id.goto_current_track, R.id.stop}) {
            assertNotNull(menu.findItem(id));
        }
        for (int id : new int[] {R.id.shuffle_mode_on, R.id.shuffle_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off}) {
            assertTrue(menu.findItem(id).isCheckable());
        }
        // The refresh spinner is this item's action view
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
    }
}
