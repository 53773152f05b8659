/*
 * Checks Playlist.PlaylistExpander without Robolectric: addTracks takes parallel arrays of uris,
 * titles, descriptions and type names, and "playlist" entries are fetched and replaced by the
 * tracks they list. A local HTTP server on a free loopback port serves an M3U file for this.
 */
package com.tordenor.fifthharmonysong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import org.junit.Test;

public class PlaylistTest {
    @Test
    public void playlistFileExpandsIntoItsEntries() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The M3U has one #EXTINF entry with a title and a relative path, a blank line, and
            // one absolute URL with no #EXTINF line.
            byte[] body = "#EXTM3U\n#EXTINF:12,First song\nsongs/first.mp3\n\nhttp://example.invalid/second.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist playlist = new Playlist.PlaylistExpander("Audio322836/list", "List")
                    .addTracks(new String[] {"intro.ogg", base + "/list.m3u"}, new String[] {"Intro", "Radio"},
                            new String[] {"", "Feed"}, new String[] {"asset", "playlist"})
                    .build();
            // The asset plus the two M3U entries make three items; the relative path is resolved
            // against the server's base URL.
            assertEquals(3, playlist.size());
            assertEquals(TrackType.ASSET, playlist.getItem(0).trackType);
            assertEquals("First song", playlist.getItem(1).title);
            assertEquals(base + "/songs/first.mp3", playlist.getItem(1).uri);
            // The entry with no #EXTINF takes the title and description given for the playlist
            // track, Radio and Feed.
            assertEquals("Radio", playlist.getItem(2).title);
            assertEquals("Feed", playlist.getItem(2).description);

            // The server has no handler for /missing.m3u, so the HTTP server answers 404 and build
            // returns null instead of a playlist.
            assertNull(new Playlist.PlaylistExpander("Audio322836/list", "List")
                    .addTracks(new String[] {base + "/missing.m3u"}, new String[] {"Radio"}, new String[] {""},
                            new String[] {"playlist"})
                    .build());
        } finally {
            server.stop(0);
        }
    }
}
