package com.tordenor.fifthharmonysong;

import java.util.Locale;

/**
 * Kind of a track, as named in a screen's track types array: a bundled asset, a file (a path or a
 * URL), a live stream, or a playlist file whose entries are added when the playlist is expanded.
 */
public enum TrackType {
    ASSET, FILE, STREAM, PLAYLIST;

    /** Unknown or missing names are taken as plain files. */
    public static TrackType parse(String name) {
        try {
            // Trimmed and upper-cased, so " stream " and "Stream" both give STREAM.
            return valueOf(name.trim().toUpperCase(Locale.US));
        } catch (RuntimeException e) {
            return FILE;
        }
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }
}
