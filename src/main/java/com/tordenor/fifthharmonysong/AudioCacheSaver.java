package com.tordenor.fifthharmonysong;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache index it is given to the named file in the app's storage, one request at a
 * time on a worker thread, and tells AudioCacheService by broadcast whether it was saved.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.tordenor.fifthharmonysong.extra.AUDIO_CACHE");
		
		// The reply starts as SAVED and is switched to ERROR only if opening, writing or closing
		// fails; both carry the file name.
		Intent reply = new Intent("com.tordenor.fifthharmonysong.AudioCacheSaver.broadcast.SAVED");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.tordenor.fifthharmonysong.extra.FILENAME", fileName);
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				openFileOutput(fileName, MODE_PRIVATE)));
			try {
				cache.write(out);
			} finally {
				// Closing flushes the buffer, so a write failure may surface only here and still
				// turns the reply into ERROR.
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			reply.setAction("com.tordenor.fifthharmonysong.AudioCacheSaver.broadcast.ERROR");
		}
		sendBroadcast(reply);
	}
}
