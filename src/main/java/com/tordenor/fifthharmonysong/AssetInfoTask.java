package com.tordenor.fifthharmonysong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as the descriptor AssetManager.openFd returned. The
 * descriptor is closed when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a file the platform can read
            return null;
        } finally {
            release(retriever);
            try {
                assets[0].close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoReceived(info);
    }
}
