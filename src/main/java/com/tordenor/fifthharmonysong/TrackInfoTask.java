package com.tordenor.fifthharmonysong;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background fetch of one track's info, reported on the main thread. The screens keep the
 * running one so that closing the progress dialog can cancel it; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Reads the tags of the retriever's data source. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag the source lacks, and the info keeps that null.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Call once for each retriever, whether reading succeeded or not.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // release() may throw IOException, which is swallowed so that cleanup never fails the
            // task.
            retriever.release();
        } catch (IOException e) {
            // Nothing more to free
        }
    }
}
