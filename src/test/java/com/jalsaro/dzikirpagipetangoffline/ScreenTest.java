/*
 * Checks under Robolectric that the Audio243587 screen opens with one row per entry of its
 * track-title array, in order, plus the music controls and its title. It also checks that a screen
 * stopped and destroyed before its services connect releases its service connections. Both tests
 * make the two services bindable through ServiceHost before the activity is built, so that
 * bindService has a binder to hand back.
 */
package com.jalsaro.dzikirpagipetangoffline;

import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void opensWithTheShippedTracksAndTheMusicControls() {
        // The binders must be registered before setup, because the activity binds during its
        // lifecycle; the START action is registered as well, so a bind carrying that action also
        // connects.
        ServiceHost host = new ServiceHost()
                .bindable(AudioService.class, "com.example.dzikirpagipetangoffline.audio.action.START").bindable(AudioCacheService.class);
        Audio243587 screen = Robolectric.buildActivity(Audio243587.class).setup().get();
        // Hands any started intents to the services and idles the main looper, so the rows and
        // connections have settled before anything is checked.
        host.run();

        String[] titles = screen.getResources().getStringArray(R.array.Audio243587_track_titles);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(titles.length >= 3);
        // Each title needs its own laid-out child, so this holds only while every row fits the
        // test window; with at least three titles, at least three rows must be on screen.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i],
                    ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertTrue(screen.findViewById(R.id.music_controls) instanceof LinearLayout);
        assertNotNull(screen.findViewById(R.id.play));
        assertNotNull(screen.findViewById(R.id.seekbar));
        assertEquals(screen.getString(R.string.Audio243587_activity_title), screen.getTitle().toString());
    }

    @Test
    public void aScreenStoppedBeforeItsServicesConnectUnbindsThem() {
        new ServiceHost().bindable(AudioService.class, "com.example.dzikirpagipetangoffline.audio.action.START")
                .bindable(AudioCacheService.class);
        // host.run is never called, so the lifecycle ends before any queued work runs.
        Robolectric.buildActivity(Audio243587.class).create().start().stop().destroy();

        // Exactly two connections must end unbound and none stay bound.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }
}
