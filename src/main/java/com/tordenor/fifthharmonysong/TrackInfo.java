package com.tordenor.fifthharmonysong;

/**
 * The tags read from a track file: artist, album and year. A tag the file lacks is null.
 */
public class TrackInfo {
    /**
     * Kept as the retriever returns them, the year as text.
     */
    public String artist;
    public String album;
    public String year;
}
