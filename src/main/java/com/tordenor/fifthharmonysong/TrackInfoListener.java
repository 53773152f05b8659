package com.tordenor.fifthharmonysong;

/**
 * Gets the tags an AssetInfoTask or FileMetadataTask read, on the main thread.
 */
public interface TrackInfoListener {
    /** The info is null when the track could not be read. */
    void onTrackInfoReceived(TrackInfo trackInfo);
}
