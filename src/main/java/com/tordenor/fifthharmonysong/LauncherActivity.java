/*
 * Shows the audio screens as a list of titles and starts the screen whose row is tapped. SCREENS
 * and TITLES are parallel arrays: row i shows the string TITLES[i] and opens the activity
 * SCREENS[i], so both must keep the same length and order.
 */
package com.tordenor.fifthharmonysong;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the audio screens by their titles and opens the one tapped.
 */
public class LauncherActivity extends ListActivity {
    /**
     * Indexed directly by the tapped row's position, so its order must match TITLES.
     */
    static final Class<?>[] SCREENS = {
            Audio322836.class,
            Audio322811.class,
            Audio322821.class,
            Audio321529.class,
            Audio321562.class,
            Audio322805.class,
            Audio321554.class,
    };
    static final int[] TITLES = {
            R.string.Audio322836_activity_title,
            R.string.Audio322811_activity_title,
            R.string.Audio322821_activity_title,
            R.string.Audio321529_activity_title,
            R.string.Audio321562_activity_title,
            R.string.Audio322805_activity_title,
            R.string.Audio321554_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        // The list rows come from TITLES alone, so every title needs a matching class in SCREENS.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }
}
