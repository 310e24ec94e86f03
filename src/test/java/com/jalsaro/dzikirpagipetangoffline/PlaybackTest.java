/*
 * Plays the screen's built-in three-track list through a Robolectric-built Audio243587 bound to
 * AudioService and AudioCacheService, driving it with clicks on rows, buttons and menu items.
 * Every helper ends with host.run, so service work and its callbacks finish before assertions.
 * Time moves on by idling the main looper, which lets a track play to its end. assertPlaying ties
 * the shown title, the current index and the duration to one row, with track durations of 3000 +
 * 1000 × row milliseconds.
 */
package com.jalsaro.dzikirpagipetangoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Titles of the three tracks in row order; row i plays TITLES[i].
     */
    private static final String[] TITLES = {"Dzikir Pagi", "Dzikir Petang", "Doa Penutup"};
    private ServiceHost host;
    private Audio243587 screen;
    private AudioService service;

    @Before
    public void open() {
        host = new ServiceHost().bindable(AudioService.class,
                "com.example.dzikirpagipetangoffline.audio.action.START").bindable(AudioCacheService.class);
        screen = Robolectric.buildActivity(Audio243587.class).setup().get();
        host.run();
        service = host.service(AudioService.class);
    }

    /**
     * getChildAt counts laid-out children, so it matches the row index only while every row is on
     * screen.
     */
    private void tap(int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.run();
    }

    private void press(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /**
     * Moves the main looper clock forward by ms, running the handlers that fall due, then lets the
     * services catch up.
     */
    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        host.run();
    }

    /** Plays the rest of the current track, so it ends. */
    private void finishTrack() {
        // Idles exactly the time left, e.g. at 1000 ms into a 3000 ms track it idles 2000 ms.
        idle(service.getDuration() - service.getPosition());
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private void assertPlaying(int row) {
        assertEquals(TITLES[row], title());
        assertTrue(service.isPlaying());
        assertEquals(row, service.getPlaylist().getCurrentIndex());
        // Durations grow by a second per row: row 0 is 3000 ms, row 2 is 5000 ms.
        assertEquals(3000 + 1000 * row, service.getDuration());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    /**
     * From row 1, next reaches 2, and two previous steps reach 0.
     */
    @Test
    public void tappedRowPlaysAndNextAndPreviousMoveOn() {
        tap(1);
        assertPlaying(1);
        press(R.id.next);
        assertPlaying(2);
        press(R.id.prev);
        press(R.id.prev);
        assertPlaying(0);
    }

    /**
     * While paused, the current time blinks on a 500 ms rhythm, hidden at 500 ms and shown again
     * at 1000 ms, and the position does not move; play brings it back shown.
     */
    @Test
    public void pauseShowsPlayAndBlinksTheTimeUntilPlayAgain() {
        tap(0);
        idle(1000);
        press(R.id.pause);
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        assertEquals(pausedAt, service.getPosition());
        press(R.id.play);
        assertPlaying(0);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Stop from the menu also switches the button back to play.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /**
     * ALL_TRACKS wraps from the last track to row 0, ONE_TRACK replays the same row, and OFF walks
     * 0, 1, 2 and then stops. The mode is also saved in shared preferences under REPEAT_MODE as
     * its enum name.
     */
    @Test
    public void trackEndMovesOnByRepeatMode() {
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(
                "com.example.dzikirpagipetangoffline.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        tap(2);
        finishTrack();
        assertPlaying(0);
        press(R.id.indicator_repeat); // ALL_TRACKS -> OFF
        press(R.id.indicator_repeat); // OFF -> ONE_TRACK
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        finishTrack();
        assertPlaying(0);
        menu(R.id.repeat_mode_off);
        finishTrack();
        assertPlaying(1);
        finishTrack();
        assertPlaying(2);
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /**
     * The tap starts at the first entry of shuffleOrder, and each track end moves to the next
     * entry of that list instead of the next row.
     */
    @Test
    public void trackEndFollowsTheShuffleOrder() {
        press(R.id.indicator_shuffle);
        Playlist playlist = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        tap(playlist.shuffleOrder.get(0));
        finishTrack();
        assertPlaying(playlist.shuffleOrder.get(1));
        finishTrack();
        assertPlaying(playlist.shuffleOrder.get(2));
    }

    /**
     * On the paused 5000 ms track the seek bar max equals the duration and the total reads 0:05; a
     * user change to 2500 moves the player and the bar, and the time shows 0:02 because the
     * seconds are truncated.
     */
    @Test
    public void seekReachesThePlayerAndTheSeekBar() {
        tap(2);
        press(R.id.pause);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        assertEquals("0:05", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        host.run();
        assertEquals(2500, service.getPosition());
        assertEquals(2500, seekBar.getProgress());
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    /**
     * Giving row 1 a uri that cannot be opened makes tapping it stop playback and show the error
     * text as the title; later, when row 0 ends, playback goes straight on to row 2.
     */
    @Test
    public void trackThatCannotBeOpenedGivesTheErrorAndIsSkippedWhenPlayingOn() {
        service.getPlaylist().getItem(1).uri = "missing.wav";
        tap(1);
        assertTrue(service.isStopped());
        assertEquals(screen.getString(R.string.audio_error_playing, TITLES[1]), title());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(0);
        finishTrack();
        assertPlaying(2);
    }
}
