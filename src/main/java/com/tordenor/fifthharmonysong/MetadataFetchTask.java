package com.tordenor.fifthharmonysong;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page of a Shoutcast stream, /7.html on the stream's host and port, whose one
 * line holds current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate and song title, comma separated. On failure the listener gets onErrorMessage and then
 * ShoutcastInfo.empty(), so a screen always leaves its progress dialog.
 */
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** The page has no status line; the message is the page. */
    public static final int ERROR_NO_STATUS_LINE = -1;
    /** The page could not be fetched; the message is the stream URI. */
    public static final int ERROR_NOT_FETCHED = -2;
    /** A number of the status line does not parse; the message is the page. */
    public static final int ERROR_BAD_NUMBER = -3;

    /** Gets the outcome on the main thread. */
    public interface ItemListener {
        void onItemLoaded(ShoutcastInfo info);

        void onErrorMessage(String message, int code);
    }

    private final ItemListener listener;
    private String errorMessage;
    private int errorCode;

    public MetadataFetchTask(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        String page;
        try {
            URL stream = new URL(uris[0]);
            // Keeps the stream's protocol, host and port but replaces its path; a uri with no port
            // gives -1, the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A Shoutcast server sends players the stream itself, and browsers the page
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(uris[0], ERROR_NOT_FETCHED);
        }
        // Tags are stripped first; the limit of 7 keeps commas in the title, so
        // "12,1,40,100,9,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return fail(page, ERROR_NO_STATUS_LINE);
        }
        try {
            // Fields are taken only once all six numbers parse; one bad number fails the whole
            // status line.
            ShoutcastInfo info = new ShoutcastInfo(fields[6]);
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.onlineStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return fail(page, ERROR_BAD_NUMBER);
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Null means fail ran on the worker; its message and code are read here once
        // doInBackground has returned.
        if (info == null) {
            listener.onErrorMessage(errorMessage, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onItemLoaded(info);
    }

    private ShoutcastInfo fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until end of stream; the page is decoded as UTF-8 whatever charset it
            // declares.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
