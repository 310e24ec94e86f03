/*
 * Drives Audio243587_PlaylistManager through started-service intents whose actions and extras are
 * built from PM and EXTRA, with the playlist kept in the manager's static current-playlist slot,
 * which @Before empties. Results are read three ways: that static playlist, the stored status from
 * readStatus, and the last broadcast as "ACTION STATUS". The tests cover expanding the resource
 * arrays into a saved file, the outcomes of LOAD, CANCEL while the worker is busy, the screen
 * following a loaded list, and Playlist's next and previous rules under repeat and shuffle.
 */
package com.jalsaro.dzikirpagipetangoffline;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PM = "com.example.dzikirpagipetangoffline.Audio243587.PlaylistManager.";
    private static final String EXTRA = "com.example.dzikirpagipetangoffline.PlaylistManager.extra.";
    private static final String FILE = "Audio243587_playlist.json";
    /**
     * Used both as the expander's path and as the expected id and folder of the loaded list.
     */
    private static final String FOLDER = "Audio243587/playlist_724173_245788_243587";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host = new ServiceHost();

    @Before
    public void noPlaylist() {
        Audio243587_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent intent(String action) {
        return new Intent(PM + "action." + action, null, app, Audio243587_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expandIntent() {
        // An empty expander with only the path set becomes the current playlist; EXPAND then fills
        // it from the four resource arrays and, with SAVE_AFTER_EXPANDING, writes it to FILE.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.path = FOLDER;
        Audio243587_PlaylistManager.setCurrentPlaylist(shell.build());
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio243587_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio243587_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio243587_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio243587_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void start(Intent intent) {
        app.startService(intent);
        host.run();
    }

    /** The last broadcast of the manager, as "ACTION STATUS". */
    private String lastBroadcast() {
        // Needs at least one broadcast; with none, get(-1) throws.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        // Strips the PM + "broadcast." prefix, so a load with no STATUS extra reads
        // "PLAYLIST_LOADED null".
        return last.getAction().substring((PM + "broadcast.").length()) + " "
                + last.getStringExtra(EXTRA + "STATUS");
    }

    private PlaylistStatus status() {
        return Audio243587_PlaylistManager.readStatus(app);
    }

    /**
     * maxAge is in milliseconds: a file saved 30 ms earlier and loaded with 10 comes back STALE.
     */
    private Intent load(long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * After expanding, the current index and shuffle mode are changed and saved again; the reload
     * must match items, shuffle order, id, folder, index and mode.
     */
    @Test
    public void expandedAndSavedPlaylistLoadsBackTheSame() {
        start(expandIntent());
        Playlist expanded = Audio243587_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio243587_track_titles)),
                titles(expanded));
        assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(0).type);
        expanded.setCurrentIndex(2);
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        start(intent("SAVE"));

        Audio243587_PlaylistManager.setCurrentPlaylist(null);
        start(load(86400000L));
        Playlist loaded = Audio243587_PlaylistManager.getCurrentPlaylist();
        // A successful load carries no STATUS extra, hence the null.
        assertEquals("PLAYLIST_LOADED null", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Arrays.asList(FOLDER, FOLDER, 2, Playlist.ShuffleMode.SHUFFLE),
                Arrays.asList(loaded.id, loaded.folder, loaded.getCurrentIndex(), loaded.shuffleMode));
    }

    /**
     * No file yet gives NOT_FOUND; a 30 ms wait against a 10 ms age limit gives STALE; a file cut
     * short gives ERROR_LOADING, after which the manager reports itself idle with no current
     * playlist.
     */
    @Test
    public void missingStaleAndDamagedFilesAreNotLoaded() throws Exception {
        start(load(86400000L));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());

        start(expandIntent());
        Audio243587_PlaylistManager.setCurrentPlaylist(null);
        Thread.sleep(30);
        start(load(10));
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());
        assertEquals(PlaylistStatus.STALE, status());

        // Keeps only the first 60 bytes of the saved file and writes them back as the whole file.
        byte[] bytes = new byte[60];
        app.openFileInput(FILE).read(bytes);
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(bytes);
        }
        start(load(0));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastBroadcast());
        assertFalse(Audio243587_PlaylistManager.isLoadingOrExpanding(app));
        assertNull(Audio243587_PlaylistManager.getCurrentPlaylist());
    }

    /** A CANCEL that comes while the request waits on the worker or runs ends it as cancelled. */
    private void cancelWhileBusy(Intent request) throws Exception {
        host = new ServiceHost();
        Audio243587_PlaylistManager manager = host.service(Audio243587_PlaylistManager.class);
        // The manager's worker Looper, read by reflection from its private field.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        CountDownLatch gate = new CountDownLatch(1);
        // Blocks the worker until the gate opens, so both start commands are queued before either
        // runs.
        new Handler(worker).post(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // onStartCommand is called directly with start ids 1 and 2 so the request is queued before
        // the CANCEL, in that order.
        manager.onStartCommand(request, 0, 1);
        manager.onStartCommand(intent("CANCEL"), 0, 2);
        gate.countDown();
        // Runs the worker's queue, then the main looper, so results posted there are delivered.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cancelEndsLoadAndExpansion() throws Exception {
        // A saved file exists first, so the cancelled LOAD cannot end as NOT_FOUND instead.
        start(expandIntent());
        cancelWhileBusy(load(0));
        assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());
        cancelWhileBusy(expandIntent());
        assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcast());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void startedScreenListsExpandedAndLoadedPlaylists() {
        // The screen starts before any list is saved; a later LOAD must reach its adapter and
        // AudioService, both holding the manager's own Playlist instance.
        host.bindable(AudioService.class, "com.example.dzikirpagipetangoffline.audio.action.START")
                .bindable(AudioCacheService.class);
        Audio243587 screen = Robolectric.buildActivity(Audio243587.class).setup().get();
        host.run();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);

        Playlist.PlaylistExpander two = new Playlist.PlaylistExpander(FOLDER, "two")
                .expand(new String[]{"doa_penutup.wav", "dzikir_pagi.wav"}, new String[]{"B", "A"},
                        new String[]{"", ""}, new String[]{"ASSET", "ASSET"});
        Audio243587_PlaylistManager.setCurrentPlaylist(two.toPlaylist());
        start(intent("SAVE"));
        Audio243587_PlaylistManager.setCurrentPlaylist(null);
        start(load(86400000L));
        // Rows keep the saved order, B before A.
        assertEquals(Arrays.asList("B", "A"), rows(list));
        Playlist shown = ((TrackListAdapter) list.getAdapter()).playlist;
        assertSame(Audio243587_PlaylistManager.getCurrentPlaylist(), shown);
        assertSame(shown, host.service(AudioService.class).getPlaylist());

        // With the file deleted, the manager's current playlist ends up with three tracks, and the
        // list shows exactly their titles.
        app.deleteFile(FILE);
        start(load(86400000L));
        assertEquals(titles(Audio243587_PlaylistManager.getCurrentPlaylist()), rows(list));
        assertEquals(3, rows(list).size());
        assertSame(Audio243587_PlaylistManager.getCurrentPlaylist(), ((TrackListAdapter) list.getAdapter()).playlist);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    private static List<String> rows(RecyclerView list) {
        // Measuring and laying out at 720x1280 makes the RecyclerView create its row views;
        // without a layout getChildCount is 0.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    /** Steps through p: 'a' next(AUTOMATIC), 'm' next(MANUAL), 'p' previous(). */
    private static String walk(Playlist p, Playlist.RepeatMode repeat, int from, String steps) {
        p.repeatMode = repeat;
        p.setCurrentIndex(from);
        StringBuilder out = new StringBuilder();
        for (char c : steps.toCharArray()) {
            int i = c == 'p' ? p.previous()
                    : p.next(c == 'a' ? Playlist.AdvanceMode.AUTOMATIC : Playlist.AdvanceMode.MANUAL);
            out.append(i).append(' ');
        }
        return out.toString().trim() + " @" + p.getCurrentIndex();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist p = new Playlist.PlaylistExpander(FOLDER, "t").expand(new String[]{"a", "b", "c"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""},
                new String[]{"ASSET", "ASSET", "ASSET"}).toPlaylist();
        Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
        Playlist.RepeatMode one = Playlist.RepeatMode.ONE_TRACK;
        Playlist.RepeatMode all = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("0 1 2 -1 -1 @2", walk(p, off, -1, "aaaam"));
        // In OFF, previous stops at 0 instead of wrapping.
        assertEquals("1 0 0 @0", walk(p, off, 2, "ppp"));
        // Previous with no current track gives 0.
        assertEquals("0 @0", walk(p, off, -1, "p"));
        // ONE_TRACK repeats only on automatic steps: "aa" from 1 stays at 1, manual steps move on
        // and return -1 past the last track.
        assertEquals("1 1 2 -1 @2", walk(p, one, 1, "aamm"));
        assertEquals("0 0 @0", walk(p, one, 1, "pp"));
        // ALL_TRACKS wraps both ways: from 2, "a" gives 0, "m" gives 1, then three previous steps
        // give 0, 2, 1.
        assertEquals("0 1 0 2 1 @1", walk(p, all, 2, "amppp"));

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With SHUFFLE, steps follow shuffleOrder [2, 0, 1] instead of row order: OFF from -1
        // plays 2, 0, 1, then -1; previous from row 1 goes back to 0, then 2, and stays;
        // ALL_TRACKS wraps from 1 to 2 forward and from 2 to 1 backward.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals("2 0 1 -1 @1", walk(p, off, -1, "aaaa"));
        assertEquals("0 2 2 @2", walk(p, off, 1, "ppp"));
        assertEquals("2 0 2 1 @1", walk(p, all, 1, "ampp"));
    }
}
