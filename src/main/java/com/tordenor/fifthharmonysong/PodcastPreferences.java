package com.tordenor.fifthharmonysong;

import android.content.Context;

/**
 * The player settings kept in the app's preferences.
 */
public final class PodcastPreferences {
    private static final String PREFERENCES_FILENAME = "com.tordenor.fifthharmonysong.PodcastPreferences";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name is no longer a PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
