/*
 * Checks that the tags found for an asset's clip reach the task's listener. Artist, album and year
 * are registered with the metadata shadow under the same data source that the task is expected to
 * build from the descriptor. The async executor is swapped for a direct call, so the background
 * step runs inside execute. Idling the main looper then delivers the result that was posted back
 * to it.
 */
package com.tordenor.fifthharmonysong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AssetInfoTaskTest {
    @Test
    public void anAssetsTagsReachTheListener() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio322836/track1.ogg");
        // The shadow looks up tags by data source, so this key must use the descriptor's own
        // offset and length. A different slice of the file would find no tags.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
        // doInBackground now runs on the calling thread, so only the hand-back to the listener
        // stays queued on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final List<TrackInfo> heard = new ArrayList<>();
        new AssetInfoTask(new TrackInfoListener() {
            @Override
            public void onTrackInfoReceived(TrackInfo trackInfo) {
                heard.add(trackInfo);
            }
        }).execute(afd);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one callback must arrive; getting none or getting two both fail here.
        assertEquals(1, heard.size());
        assertEquals("Artist", heard.get(0).artist);
        assertEquals("Album", heard.get(0).album);
        assertEquals("2015", heard.get(0).year);
    }
}
