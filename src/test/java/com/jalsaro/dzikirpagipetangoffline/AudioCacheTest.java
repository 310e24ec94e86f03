package com.jalsaro.dzikirpagipetangoffline;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache through AudioCacheService's intents, with downloads from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String X = "com.example.dzikirpagipetangoffline.";
    private static final byte[] BODY = "RIFF....WAVEfmt tone".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host = new ServiceHost();
    private HttpServer server;
    private int requests;
    private String accept;

    @Before
    public void setUp() {
        // Delete and sync tasks run inline; their results arrive when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts a loopback server answering every request with the type and body; gives a uri. */
    private String serve(String type, byte[] body) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/audio/tone.wav";
    }

    private AudioCacheService send(String action, String extra, String value) {
        Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
        app.startService(intent.putExtra(X + "extra." + extra, value));
        host.run();
        return host.service(AudioCacheService.class);
    }

    private boolean broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadWritesTheFileAndASecondDownloadIsAlreadyInCache() throws Exception {
        String uri = serve("audio/wav", BODY);
        AudioCacheService cache = send("DOWNLOAD", "FROM_URI", uri);

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.isCached(uri));
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getPath(uri)).toPath()));
        assertEquals("audio/*", accept);

        send("DOWNLOAD", "FROM_URI", uri);
        assertTrue(broadcast(X + "AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(uri));
        assertEquals(1, requests);
    }

    @Test
    public void anHtmlReplyEndsInErrorAndLeavesNoFile() throws Exception {
        String uri = serve("text/html; charset=utf-8", "<html>login</html>".getBytes());
        AudioCacheService cache = send("DOWNLOAD", "FROM_URI", uri);

        assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
        assertEquals(0, new File(cache.getCacheDirPath()).list().length);
        assertTrue(broadcast(X + "AudioCache.broadcast.ERROR"));
    }

    @Test
    public void aDownloadIsCachedAfterSaveAndLoadAndGoneAfterDelete() throws Exception {
        String uri = serve("audio/wav", BODY);
        AudioCacheService first = send("DOWNLOAD", "FROM_URI", uri);
        first.setItemState("http://example.invalid/queued.mp3", 42, CacheItem.CacheStatus.QUEUED);
        send("SAVE_CACHE", "FILENAME", "index.dat");
        assertTrue(broadcast(X + "AudioCache.broadcast.SAVED"));

        host = new ServiceHost();
        AudioCacheService cache = send("LOAD_CACHE", "FILENAME", "index.dat");
        assertEquals("index.dat", cache.loadedFileName);
        assertTrue(cache.isCached(uri));
        assertEquals(first.getPath(uri), cache.getPath(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(uri));
        CacheItem queued = cache.getItem("http://example.invalid/queued.mp3");
        assertEquals(42, queued.progress);
        assertEquals(CacheItem.CacheStatus.QUEUED, queued.status);

        String path = cache.getPath(uri);
        send("DELETE", "FROM_URI", uri);
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void theScreensConnectionLoadsItsCacheFile() {
        String uri = "http://example.invalid/a.mp3";
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setItemState(uri, 7, CacheItem.CacheStatus.STOPPED);
        send("SAVE_CACHE", "FILENAME", "Audio243587_cache.dat");
        cache.setStatus(uri, CacheItem.CacheStatus.PAUSED);
        startScreen();

        assertEquals("Audio243587_cache.dat", cache.loadedFileName);
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(uri));
    }

    @Test
    public void theSyncTaskMarksAnEntryWhoseFileIsGoneNotCached() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] uris = app.getResources().getStringArray(R.array.Audio243587_track_files);
        AudioCacheService cache = host.service(AudioCacheService.class);
        File kept = new File(app.getFilesDir(), "kept.wav");
        new FileOutputStream(kept).close();
        cache.setPath(uris[0], kept.getPath());
        cache.setDownloaded(uris[0], true);
        cache.setPath(uris[1], new File(app.getFilesDir(), "gone.wav").getPath());
        cache.setDownloaded(uris[1], true);
        // The service holds the screen's file already, as after the screen was restarted.
        send("SAVE_CACHE", "FILENAME", "Audio243587_cache.dat");
        send("LOAD_CACHE", "FILENAME", "Audio243587_cache.dat");
        startScreen();

        assertTrue(cache.isCached(uris[0]));
        assertFalse(cache.isCached(uris[1]));
    }

    private void startScreen() {
        host.bindable(AudioService.class, X + "audio.action.START").bindable(AudioCacheService.class);
        Robolectric.buildActivity(Audio243587.class).setup();
        host.run();
    }
}
