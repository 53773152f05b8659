package com.tordenor.fifthharmonysong;

/**
 * A Shoutcast stream's status: whether the source is online, its listener counts, bitrate and
 * current song. The shared empty() instance stands for "no status" and is compared by reference.
 */
public class ShoutcastInfo {
    /**
     * The one instance empty() returns; tell "no status" by comparing with it by reference, never
     * by its title.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    /** Not 0 while the stream has a source. */
    public int onlineStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Fixed at construction, while the counts above are set one field at a time afterwards.
     */
    private final String songTitle;

    public ShoutcastInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
