/*
 * Drives AudioCacheService only through started-service intents named from the X prefix, runs them
 * with ServiceHost, and checks statuses, paths and the broadcasts Robolectric recorded. Downloads
 * come from a loopback HttpServer that counts requests and keeps the last Accept header, so tests
 * can check how many fetches happened and what the service asked for. Background tasks run inline,
 * and host.run lets queued work and its main-looper results finish before each assertion. The last
 * tests start the Audio243587 screen bound to both services to check that it loads and syncs the
 * cache index.
 */
package com.jalsaro.dzikirpagipetangoffline;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
    /**
     * Prefix of every action, extra and broadcast name in these tests; send and broadcast append
     * to it.
     */
    private static final String X = "com.example.dzikirpagipetangoffline.";
    /**
     * Body served for audio replies; tests compare the cached file with it byte for byte.
     */
    private static final byte[] BODY = "RIFF....WAVEfmt tone".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not final: restart tests replace it with a new ServiceHost so the next intent reaches a
     * service that has none of the earlier entries.
     */
    private ServiceHost host = new ServiceHost();
    private HttpServer server;
    /**
     * Requests the server has answered; the repeat-download test expects it to stay at 1.
     */
    private int requests;
    private String accept;

    @Before
    public void setUp() {
        // Delete and sync tasks run inline; their results arrive when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void tearDown() {
        // server stays null in tests that never call serve.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts a loopback server answering every request with the type and body; gives a uri. */
    private String serve(String type, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length is fixed from body.length so the client reads a complete response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The path is never checked, because the context "/" matches every request.
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/audio/tone.wav";
    }

    private AudioCacheService send(String action, String extra, String value) {
        // Builds X + "AudioCache.action." + action and names AudioCacheService explicitly; the
        // extra is X + "extra." + extra.
        Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
        app.startService(intent.putExtra(X + "extra." + extra, value));
        // Lets the service handle the intent and finish its background work before the instance is
        // returned for inspection.
        host.run();
        return host.service(AudioCacheService.class);
    }

    private boolean broadcast(String action) {
        // Scans every broadcast sent in the test, not just the latest, so an earlier one with the
        // same action also counts.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A second DOWNLOAD of a cached uri must not reach the server: requests stays 1,
     * ALREADY_IN_CACHE is broadcast and the status reads READY instead of DOWNLOADED.
     */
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
        // A 200 reply whose Content-Type is HTML, with a charset parameter, must end as a failed
        // download: status ERROR, no file left in the cache directory, and an ERROR broadcast.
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
        // A queued entry with progress 42 checks that SAVE_CACHE keeps unfinished entries as well
        // as downloaded files; the .invalid host is never contacted.
        first.setItemState("http://example.invalid/queued.mp3", 42, CacheItem.CacheStatus.QUEUED);
        send("SAVE_CACHE", "FILENAME", "index.dat");
        assertTrue(broadcast(X + "AudioCache.broadcast.SAVED"));

        // A new host, so LOAD_CACHE reaches a service that starts without the first one's entries.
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
        // After DELETE the file is gone and the entry's status goes back to READY.
        send("DELETE", "FROM_URI", uri);
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
    }

    /** NetworkChecker as on a device with no network. */
    @Implements(NetworkChecker.class)
    public static class ShadowNoNetwork {
        /**
         * Replaces the static isAvailable, so every network check in the test reports no
         * connection.
         */
        @Implementation
        public static boolean isAvailable() {
            return false;
        }
    }

    /**
     * The entry is set up by hand instead of downloaded, so deleting is checked with no network at
     * all.
     */
    @Test
    @Config(shadows = ShadowNoNetwork.class)
    public void aCachedFileIsDeletedWithoutNetwork() throws Exception {
        String uri = "http://example.invalid/kept.wav";
        File file = new File(app.getFilesDir(), "kept.wav");
        Files.write(file.toPath(), BODY);
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setPath(uri, file.getPath());
        cache.setDownloaded(uri, true);

        // The file is checked only after host.run, which lets the delete task and its main-looper
        // result complete.
        assertTrue(cache.deleteCachedFile(uri));
        host.run();
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    /**
     * The index is saved with state STOPPED, then the in-memory state is changed to PAUSED;
     * reading STOPPED after the screen starts shows that its connection reloaded
     * Audio243587_cache.dat.
     */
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

    /**
     * A fresh cache service loads the screen's index file; the sync then runs on that index: a
     * remote track queued there is downloaded, and an entry whose file is gone is marked not
     * cached. Started again on the service that holds the index, the screen syncs at once.
     */
    @Test
    public void theScreenSyncsTheIndexThatTheLoaderLoads() throws Exception {
        // Set before anything starts, so the services see storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String queued = serve("audio/wav", BODY);
        String gone = "http://example.invalid/gone.wav";
        AudioCacheService first = host.service(AudioCacheService.class);
        // This path is never written, so the sync finds the file missing.
        first.setPath(gone, new File(app.getFilesDir(), "gone.wav").getPath());
        first.setDownloaded(gone, true);
        // Queued at progress 0 on the loopback uri, so the sync has something to download.
        first.setItemState(queued, 0, CacheItem.CacheStatus.QUEUED);
        send("SAVE_CACHE", "FILENAME", "Audio243587_cache.dat");
        // Both uris become REMOTE tracks saved as the screen's list file; the playlist is then
        // cleared so the screen must load it from disk.
        Audio243587_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("remote", "r")
                .expand(new String[]{gone, queued}, new String[]{"Gone", "Queued"},
                        new String[]{"", ""}, new String[]{"REMOTE", "REMOTE"}).toPlaylist());
        String pm = X + "Audio243587.PlaylistManager.action.";
        Intent save = new Intent(pm + "SAVE", null, app, Audio243587_PlaylistManager.class);
        app.startService(save.putExtra(X + "PlaylistManager.extra.FILENAME", "Audio243587_playlist.json"));
        host.run();
        Audio243587_PlaylistManager.setCurrentPlaylist(null);

        host = new ServiceHost();
        // The saved list with the two remote tracks reaches the screen before the cache index.
        app.startService(new Intent(save).setAction(pm + "LOAD")
                .putExtra(X + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
        // Both services are made bindable so the screen's setup connects to them.
        host.bindable(AudioService.class, X + "audio.action.START").bindable(AudioCacheService.class);
        ActivityController<Audio243587> screen = Robolectric.buildActivity(Audio243587.class).setup();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Records, at each full redraw of the list, whether the gone entry was already marked not
        // cached; a true shows a redraw happened after the sync.
        List<Boolean> redrawnAfterSync = new ArrayList<>();
        ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter()
                .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        redrawnAfterSync.add(cache.hasItem(gone) && !cache.isCached(gone));
                    }
                });
        host.run();

        assertEquals("Audio243587_cache.dat", cache.loadedFileName);
        assertFalse(cache.isCached(gone));
        assertTrue(redrawnAfterSync.contains(true));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(queued));
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getPath(queued)).toPath()));

        // The downloaded file is removed and the screen restarted; with no new LOAD_CACHE, the
        // second sync must still notice the missing file.
        new File(cache.getPath(queued)).delete();
        screen.stop().start();
        host.run();
        assertFalse(cache.isCached(queued));
    }

    /**
     * Start-up for tests that need only the screen's connection to the cache service, not the
     * activity itself.
     */
    private void startScreen() {
        host.bindable(AudioService.class, X + "audio.action.START").bindable(AudioCacheService.class);
        Robolectric.buildActivity(Audio243587.class).setup();
        host.run();
    }
}
