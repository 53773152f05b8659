package com.tordenor.fifthharmonysong;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index from the named file in the app's storage, one request at a time on a
 * worker thread, and hands it to AudioCacheService by broadcast. A file not saved yet gives an
 * empty index.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.FILENAME");
		
		Intent reply = new Intent("com.tordenor.fifthharmonysong.AudioCacheLoader.broadcast.LOADED");
		// The reply carries the file name so the receiver can tell which cache it belongs to.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.tordenor.fifthharmonysong.extra.FILENAME", fileName);
		AudioCacheMap cache;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
			// The inner try closes the stream even when read fails; that IOException then leads to
			// the error broadcast.
			try {
				cache = AudioCacheMap.read(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// A missing file is not an error and yields an empty cache.
			cache = new AudioCacheMap();
		} catch (IOException e) {
			e.printStackTrace();
			// The error reply keeps the file name extra but carries no cache.
			reply.setAction("com.tordenor.fifthharmonysong.AudioCacheLoader.broadcast.ERROR");
			sendBroadcast(reply);
			return;
		}
		reply.putExtra("com.tordenor.fifthharmonysong.extra.AUDIO_CACHE", cache);
		sendBroadcast(reply);
	}
}
