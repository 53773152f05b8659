/*
 * Runs MetadataFetchTask against a local HTTP server that serves a stream's status page, and
 * records each listener callback in heard in the order it arrives. Because the AsyncTask executor
 * runs work on the calling thread, the fetch finishes inside execute, and idling the main looper
 * then delivers the result callbacks. Each test sets page before calling fetch().
 */
package com.tordenor.fifthharmonysong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {
    private HttpServer server;
    private String page;
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void serveStatusPage() throws Exception {
        // Port 0 lets the system pick a free port; fetch() reads that port back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server only answers /7.html, while the task is given a URL ending in /;stream.mp3,
        // so the task must reach the status page from the stream URL.
        server.createContext("/7.html", exchange -> {
            // page is read when the request arrives, not when the handler is created.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Runnable::run makes AsyncTask background work run synchronously on the thread that calls
        // execute.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void fetch() {
        new MetadataFetchTask(new MetadataFetchTask.ItemListener() {
            @Override
            public void onItemLoaded(ShoutcastInfo info) {
                heard.add(info);
            }

            @Override
            public void onErrorMessage(String message, int code) {
                // The code is added before the message, so the tests can check each of them by its
                // position.
                heard.add(code);
                heard.add(message);
            }
        }).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void parsesTheStatusLine() {
        // Expected mapping of the comma-separated fields: 12 current listeners, 1 online status,
        // 40 peak, 100 max, 9 unique, 128 bitrate, and everything after that is the title, keeping
        // its own commas and with &amp; decoded to &.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Band - Song, Live &amp; Loud</body></html>";
        fetch();
        ShoutcastInfo info = (ShoutcastInfo) heard.get(0);
        assertEquals(1, heard.size());
        assertEquals("Band - Song, Live & Loud", info.getSongTitle());
        assertEquals(1, info.onlineStatus);
        assertEquals(12, info.currentListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
    }

    @Test
    public void aPageWithoutStatusGivesTheErrorCodeAndPageThenEmpty() {
        page = "<html><body>Server busy</body></html>";
        fetch();
        assertEquals(-1, heard.get(0));
        assertEquals(page, heard.get(1));
        // After the error code -1 and the raw page, the listener also gets the one shared
        // ShoutcastInfo.empty() instance, which assertSame checks by identity.
        assertSame(ShoutcastInfo.empty(), heard.get(2));
    }
}
