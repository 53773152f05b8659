/*
 * Runs one request per intent on the service's worker thread. The track is opened as a stream,
 * store copies it into shared audio media and returns the new content URI, that URI becomes the
 * default sound of the requested type, and one broadcast reports the outcome. The order of the
 * copy and the media-store insert depends on the Android version: before Q the file is written
 * first and its path is inserted, while from Q on the row is inserted first and the bytes go to
 * its URI.
 */
package com.tordenor.fifthharmonysong;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. The track is copied into the
 * shared audio media, where the platform can play it, and the setting of that type points at it.
 * Replies with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.tordenor.fifthharmonysong.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.tordenor.fifthharmonysong.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.tordenor.fifthharmonysong.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.tordenor.fifthharmonysong.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.tordenor.fifthharmonysong.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type extra means the ringtone is set.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = BROADCAST_RINGTONE_SET;
        // Try-with-resources closes the input even when store throws; copy closes only the output.
        try (InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        // Every category of a broadcast must be listed in a receiver's filter, so receivers need
        // the default category to match.
        sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** An asset is named by the playlist folder and its URI; other tracks are URLs or paths. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "songs" and URI "a.mp3" the asset is "songs/a.mp3"; a null or empty
            // folder opens "a.mp3" from the assets root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        return item.uri.contains("://") ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }

    /** Copies the track into the audio media of its type and returns its content URI. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than alarm or notification goes to the ringtones directory.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // For "music/a.mp3" the name is "a.mp3"; it is both the display name and, before Q, the
        // file name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Exactly one of these three flags is true for each of the three known types.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (scoped) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before scoped storage the media store lists files written to shared storage
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // The result of mkdirs is not checked; a missing directory shows up as an IOException
            // from FileOutputStream.
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
        }
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null insert becomes an IOException so the caller sends the ERROR broadcast.
        if (uri == null) {
            throw new IOException("Not added to the media store: " + name);
        }
        if (scoped) {
            // From Q on, the bytes can only be written after the insert, because the output stream
            // comes from the row's URI.
            copy(in, resolver.openOutputStream(uri));
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // The loop stops once read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
