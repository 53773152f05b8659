/*
 * Exercises the cache service against a local HTTP server that is started for each test on a free
 * port. Every request goes through send, which creates the service once and then delivers each
 * later intent to that same instance, so entries set in one step are still there in the next. Work
 * the service hands off, such as downloading, saving or loading the cache, shows up as a
 * started-service intent. runStarted rebuilds that intent through a parcel and runs it to
 * completion on the worker's looper, then idles the main looper. broadcast then finds the outcome
 * by its action name.
 */
package com.tordenor.fifthharmonysong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name used below. For example, DOWNLOAD
     * becomes the prefix followed by "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.tordenor.fifthharmonysong.";
    /**
     * Body served for the track URL; the download test compares the written file to it byte for
     * byte.
     */
    private final byte[] audio = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, 1, 2, 3};
    private Application app;
    private HttpServer server;
    private String track;
    private String page;
    private ServiceController<AudioCacheService> cache;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which is read back after start to build both
        // URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/track.mp3", "audio/mpeg", audio);
        // Same .mp3 suffix as the track but an HTML content type, so only the reply's type can
        // lead the service to refuse it.
        serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        server.start();
        track = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        page = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.mp3";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The declared length equals the body's length, so the client receives a complete
            // reply.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Sends one intent to the cache service and lets the main thread run. */
    private AudioCacheService send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
        // The controller is created with the first intent only. Later calls reuse it, so the
        // service keeps its entries between steps.
        if (cache == null)
            cache = Robolectric.buildService(AudioCacheService.class, intent).create();
        // Delivers the intent to the existing instance. The idle then runs anything the service
        // posted to the main thread.
        cache.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return cache.get();
    }

    /** Runs the service started next, with its intent parcelled as the system would, until done. */
    private void runStarted(Class<? extends IntentService> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Writing the intent to a parcel and reading it back puts its extras through the same
        // marshalling a real start would. Anything that cannot be parcelled fails here.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        // Extras are unparcelled on first access; this loader lets app classes inside them be
        // read.
        intent.setExtrasClassLoader(getClass().getClassLoader());
        IntentService service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // An IntentService handles intents on its own looper, which is kept in a private field.
        // Idling that looper runs onHandleIntent, and idling the main looper afterwards delivers
        // what it posted back.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first broadcast with this name, or null if none was sent.
     */
    private Intent broadcast(String name) {
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().equals(P + "AudioCache.broadcast." + name))
                return intent;
        return null;
    }

    /**
     * Queues the download, then runs the downloader it starts. The asserts in the caller therefore
     * see the finished state.
     */
    private AudioCacheService download(String uri) {
        AudioCacheService service = send("DOWNLOAD", "FROM_URI", uri);
        runStarted(FileDownloader.class);
        return service;
    }

    @Test
    public void downloadWritesTheFileAndMarksTheEntry() throws IOException {
        AudioCacheService service = download(track);
        // The service's path for the URI must hold exactly the served bytes.
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getPath(track)).toPath()));
        assertTrue(service.isCached(track));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(track));
        assertEquals(track, broadcast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void secondDownloadIsAlreadyInCache() {
        download(track);
        send("DOWNLOAD", "FROM_URI", track);
        // For a URI that is already downloaded, no downloader is started; the service only answers
        // with a broadcast.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(track, broadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void htmlReplyIsRefused() {
        AudioCacheService service = download(page);
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(page));
        assertFalse(service.isCached(page));
        // A refused reply must not leave a file behind, even a partial one.
        assertFalse(new File(service.getPath(page)).exists());
        assertNotNull(broadcast("ERROR"));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() {
        // Any async task that delete starts runs inline, so its effect is visible as soon as send
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService service = download(track);
        File file = new File(service.getPath(track));
        send("DELETE", "FROM_URI", track);
        assertFalse(file.exists());
        assertFalse(service.isCached(track));
        // After a delete the entry is still known, but it goes back to READY instead of being
        // removed.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(track));
        assertEquals(track, broadcast("DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void cancellingAQueuedDownloadStopsIt() {
        AudioCacheService service = send("DOWNLOAD", "FROM_URI", track);
        // Right after the request, the entry is QUEUED because the downloader has not run yet.
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(track));
        service.cancelDownload(track);
        // The downloader gets both requests before its worker takes the download
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertNotNull(cancel);
        // onStartCommand only queues each intent on the worker's looper. Nothing is handled until
        // the idle below.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(download, 0, 1);
        downloader.onStartCommand(cancel, 0, 2);
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(track));
        assertFalse(service.isCached(track));
    }

    @Test
    public void savedCacheLoadsBack() {
        // A START intent creates the service instance before its entries are set directly.
        AudioCacheService service = send("START", "FILENAME", "");
        service.setPath(track, "/cache/track.mp3");
        service.setDownloaded(track, true);
        service.setStatus(track, CacheItem.CacheState.READY);
        // The save request names the file that the load below reads back.
        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        runStarted(AudioCacheSaver.class);
        assertNotNull(broadcast("SAVED"));

        // The flag is cleared before loading, so the true value seen afterwards can only come from
        // the saved file.
        service.setDownloaded(track, false);
        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        runStarted(AudioCacheLoader.class);
        assertNotNull(broadcast("LOADED"));
        assertTrue(service.isCached(track));
        assertEquals("/cache/track.mp3", service.getPath(track));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(track));
    }

    @Test
    public void cacheFileNotSavedYetLoadsEmpty() {
        AudioCacheService service = send("START", "FILENAME", "");
        // Set before loading, so the check below shows that loading a file that was never written
        // leaves the cache empty instead of keeping old entries.
        service.setDownloaded(track, true);
        send("LOAD_CACHE", "FILENAME", "new_cache.dat");
        runStarted(AudioCacheLoader.class);
        assertNotNull(broadcast("LOADED"));
        assertFalse(service.contains(track));
    }

    @Test
    public void offlineDownloadDoesNothing() {
        // With no active network, the service starts no downloader and records no entry.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AudioCacheService service = send("DOWNLOAD", "FROM_URI", track);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.contains(track));
    }
}
