package com.tordenor.fifthharmonysong;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads a uri to a file, one request at a time on a worker thread, and tells
 * AudioCacheService by broadcast how it goes: DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 * A reply of an unacceptable MIME type is refused. The file is written beside its path and moved
 * there once complete, so a file at the path is always a whole download.
 */
public class FileDownloader extends IntentService {
	private static final String CANCEL = "com.tordenor.fifthharmonysong.FileDownloader.action.CANCEL";
	
	// Uris whose download is to stop; written on the main thread, read on the worker.
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A cancel is noted here, on the main thread, so that it reaches a download already running on
	 * the worker. It is still queued: once the downloads queued before it are done, it clears the
	 * note so that a later download of the same uri runs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL.equals(intent.getAction()))
			cancelled.add(intent.getStringExtra("com.tordenor.fifthharmonysong.extra.FROM_URI"));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.FROM_URI");
		if (CANCEL.equals(intent.getAction())) {
			cancelled.remove(uri);
			return;
		}
		String path = intent.getStringExtra("com.tordenor.fifthharmonysong.extra.TO_PATH");
		boolean autoplay = intent.getBooleanExtra("com.tordenor.fifthharmonysong.extra.AUTOPLAY", false);
		File file = new File(path);
		// The download goes to a .part file beside the path, so the path holds only whole files.
		File part = new File(path + ".part");
		
		// A cancel noted before this request reached the worker ends it before any connection is
		// made.
		if (cancelled.contains(uri)) {
			sendBroadcast(reply("CANCELLED", uri, path));
			return;
		}
		// Without OVERWRITE a file already at the path is taken as the download.
		if (file.exists() && !intent.getBooleanExtra("com.tordenor.fifthharmonysong.extra.OVERWRITE", false)) {
			sendBroadcast(reply("DOWNLOADED", uri, path)
				.putExtra("com.tordenor.fifthharmonysong.extra.AUTOPLAY", autoplay));
			return;
		}
		
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			// The header is taken from the request as given.
			connection.setRequestProperty("Accept",
				intent.getStringExtra("com.tordenor.fifthharmonysong.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Only 200 counts as success; any other code, redirects included, is reported as ERROR
			// with the server's reason.
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(uri, path, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent
				.getStringArrayListExtra("com.tordenor.fifthharmonysong.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null) {
				for (String mimeType : unacceptable) {
					// Entries are prefixes matched against the lowercased type, so they must be
					// lowercase: "text/" matches "text/html; charset=utf-8".
					if (type.toLowerCase(Locale.US).startsWith(mimeType)) {
						sendError(uri, path, "Unacceptable content type " + type);
						return;
					}
				}
			}
			sendBroadcast(reply("DOWNLOADING", uri, path));
			
			InputStream in = connection.getInputStream();
			// This truncates any .part left by an earlier attempt.
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// A cancel is seen between 8 KB chunks, so a running download stops after at most
				// one more chunk.
				while (!cancelled.contains(uri) && (count = in.read(buffer)) > 0)
					out.write(buffer, 0, count);
			} finally {
				out.close();
				in.close();
			}
			// A cancel that arrives after the last chunk still discards the download.
			if (cancelled.contains(uri)) {
				part.delete();
				sendBroadcast(reply("CANCELLED", uri, path));
			} else {
				// A failed move goes to the catch, which deletes the .part and sends ERROR.
				if (!part.renameTo(file))
					throw new IOException("Cannot move " + part + " to " + path);
				// AUTOPLAY is passed back only with DOWNLOADED.
				sendBroadcast(reply("DOWNLOADED", uri, path)
					.putExtra("com.tordenor.fifthharmonysong.extra.AUTOPLAY", autoplay));
			}
		} catch (IOException e) {
			part.delete();
			sendError(uri, path, e.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private void sendError(String uri, String path, String message) {
		sendBroadcast(reply("ERROR", uri, path)
			.putExtra("com.tordenor.fifthharmonysong.extra.ERROR_MESSAGE", message));
	}

	private static Intent reply(String name, String uri, String path) {
		Intent intent = new Intent("com.tordenor.fifthharmonysong.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.FROM_URI", uri);
		intent.putExtra("com.tordenor.fifthharmonysong.extra.TO_PATH", path);
		return intent;
	}
}
