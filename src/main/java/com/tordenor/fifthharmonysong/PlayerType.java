package com.tordenor.fifthharmonysong;

/**
 * How the player gets its audio. Tracks are streamed from their source.
 */
public enum PlayerType {
    /**
     * The only value, and the one PodcastPreferences returns when no player type is stored.
     */
    STREAM
}
