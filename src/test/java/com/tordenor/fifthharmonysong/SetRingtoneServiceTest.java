/*
 * Runs SetRingtoneService on an intent carrying an AudioItem, an audio folder and a ringtone type.
 * setAsRingtone requires exactly one broadcast, carrying the DEFAULT category, and returns its
 * action for the tests to compare. On success the default ringtone URI must point to content with
 * the same byte length as the asset file in that folder.
 */
package com.tordenor.fifthharmonysong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import java.io.InputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String setAsRingtone(String uri) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.tordenor.fifthharmonysong.SetRingtoneService.AUDIO_ITEM", new AudioItem("Track", "", uri, TrackType.ASSET));
        intent.putExtra("com.tordenor.fifthharmonysong.SetRingtoneService.AUDIO_FOLDER", "Audio322836");
        intent.putExtra("com.tordenor.fifthharmonysong.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // More than one broadcast, or none, fails the test here, before the action is returned.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
        return sent.get(0).getAction();
    }

    @Test
    public void setsTheDefaultRingtoneToACopyOfTheTrack() throws Exception {
        assertEquals("com.tordenor.fifthharmonysong.SetRingtoneService.RINGTONE_SET", setAsRingtone("track1.ogg"));
        // Reads back the system setting the service changed, then opens the content it points to.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        InputStream copy = app.getContentResolver().openInputStream(ringtone);
        int length = 0;
        // Counts the copy's length one byte at a time until read returns -1.
        while (copy.read() >= 0) {
            length++;
        }
        // The expected length comes from the asset at the folder plus the item's uri,
        // Audio322836/track1.ogg.
        assertEquals(app.getAssets().openFd("Audio322836/track1.ogg").getLength(), length);
    }

    @Test
    public void anUnreadableTrackIsAnError() {
        // A track uri with no matching asset in the folder gives the ERROR broadcast instead of
        // RINGTONE_SET.
        assertEquals("com.tordenor.fifthharmonysong.SetRingtoneService.ERROR", setAsRingtone("missing.ogg"));
    }
}
