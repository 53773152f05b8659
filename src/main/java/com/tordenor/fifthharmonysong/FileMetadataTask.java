package com.tordenor.fifthharmonysong;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or an http(s) URL.
 */
public class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (paths[0].startsWith("http://") || paths[0].startsWith("https://")) {
                // http(s) URLs take the header-map form, here with no headers.
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
            // The retriever is released after the tags are read or the read fails.
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a file or stream the platform can read
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Gets null when the file or stream could not be read.
        listener.onTrackInfoReceived(info);
    }
}
