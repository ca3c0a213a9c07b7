/*
 * Robolectric tests that build the Audio20771 activity with SoundboardService and
 * AudioCacheService registered, then check four things: its title, that the recycler has one row
 * per entry of the track-title array, that tapping a row makes the player play that track, and
 * that the recycler loses its adapter once removed from its parent. A separate test reads Glide's
 * decode format by reflection. setUp resets the shared playlist and registers the services before
 * each test. tearDown takes any opened screen down before destroying all services.
 */
package com.mivorio.dev230101.app214381;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The screen opens with its tracks; a tap plays; GlideConfiguration and DetachingRecyclerView. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private Services services;
    private SoundboardService player;
    private ActivityController<Audio20771> screen;

    @Before
    public void setUp() {
        // Every media source reports a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare and play any track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Clears the static shared playlist, so no playlist left by an earlier test leaks into
        // this one.
        Audio20771_PlaylistManager.setSharedPlaylist(null);
        services = new Services();
        player = services.bindable(SoundboardService.class, "com.mivorio.dev230101.app214381.soundboard.action.START",
                "com.mivorio.dev230101.app214381.soundboard.action.PLAY");
        services.bindable(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        if (screen != null) {
            // Only a test that called open() has a screen; it goes through pause, stop and destroy
            // before the services are destroyed.
            screen.pause().stop().destroy();
        }
        services.destroyAll();
    }

    private Audio20771 open() throws Exception {
        // setup() runs create, start and resume and makes the activity visible, so the recycler
        // has laid out its rows before the checks.
        screen = Robolectric.buildActivity(Audio20771.class).setup();
        services.drain();
        return screen.get();
    }

    @Test
    public void screenOpensWithItsTracksAndATapPlaysOne() throws Exception {
        Audio20771 activity = open();
        assertEquals("Soundboard", activity.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio20771_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // Each row must already be bound for findViewHolderForAdapterPosition to return a
            // holder; the text only has to end with the title, so a prefix before it is allowed.
            TextView row = (TextView) list.findViewHolderForAdapterPosition(i).itemView;
            assertTrue(row.getText().toString().endsWith(titles[i]));
        }

        // Taps position 1, the second row; services are drained before the player is checked for
        // playing the item titled titles[1].
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        services.drain();
        assertTrue(player.isPlaying());
        assertEquals(titles[1], player.getCurrentItem().title);
    }

    @Test
    public void glideDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is called by reflection after setAccessible on the
        // Glide singleton built for the application.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() throws Exception {
        Audio20771 activity = open();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the list from its parent detaches it from the window, and the test expects that
        // to clear the adapter.
        assertNull(list.getAdapter());
    }
}
