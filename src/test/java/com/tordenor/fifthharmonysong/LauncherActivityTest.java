/*
 * Sets up LauncherActivity and checks that its list has one row per entry in SCREENS, with each
 * row showing the string for the TITLES entry at the same position.
 */
package com.tordenor.fifthharmonysong;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void listsTheScreensByTitle() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.getListView();
        assertEquals(LauncherActivity.SCREENS.length, list.getAdapter().getCount());
        // The loop runs over TITLES, so if TITLES has more entries than the adapter, getItem
        // fails.
        for (int i = 0; i < LauncherActivity.TITLES.length; i++) {
            assertEquals(launcher.getString(LauncherActivity.TITLES[i]), list.getAdapter().getItem(i));
        }
        TextView empty = launcher.findViewById(android.R.id.empty);
        // The empty view is expected to be visible only when SCREENS has no entries, and gone
        // otherwise.
        assertEquals(LauncherActivity.SCREENS.length == 0 ? View.VISIBLE : View.GONE, empty.getVisibility());
    }
}
