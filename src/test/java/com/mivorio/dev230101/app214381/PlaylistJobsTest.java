/*
 * Drives the Audio20771 screen under Robolectric to check how its playlist is built, loaded,
 * expanded and saved across first starts, later starts, refreshes and stops. setUp clears the
 * static shared playlist and registers the two bindable services. open() builds the screen and
 * drains the services it started, so their background work and the results posted back land before
 * any assertion. write, prefs and status seed the playlist file and the preference files the code
 * reads, while rows, refresh and clickRefresh read and drive the list and the options menu.
 * tearDown stops an opened screen before destroying the services.
 */
package com.mivorio.dev230101.app214381;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.Window;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The playlist jobs of Audio20771 as a user meets them, with the services run by the Services host. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * Name of the playlist file in the app's files directory; write() and the assertions reach it
     * through getFileStreamPath.
     */
    static final String FILE = "Audio20771_playlist.json";
    /**
     * Expected row titles joined by single spaces: RES is the list built from the resource arrays,
     * HAND is the three titles in the file that write() produces.
     */
    static final String RES = "Chime Beep Buzz", HAND = "Chime Song Radio";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new Services for each test; setUp registers its binders and tearDown destroys every
     * service it created.
     */
    final Services services = new Services();
    /**
     * Set by open(); it stays null in a test that never opens the screen, which is why tearDown
     * checks it.
     */
    ActivityController<Audio20771> c;

    @Before
    public void setUp() {
        // The shared playlist is static, so without this a value left by an earlier test would
        // carry over.
        Audio20771_PlaylistManager.setSharedPlaylist(null);
        // Registered for the START and PLAY actions as well as the bare component, because
        // Robolectric matches a bind by action and component.
        services.bindable(SoundboardService.class, "com.mivorio.dev230101.app214381.soundboard.action.START",
                "com.mivorio.dev230101.app214381.soundboard.action.PLAY");
        services.bindable(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        if (c != null) {
            c.pause().stop();  // unregisters its receivers from the process-wide LocalBroadcastManager
        }
        services.destroyAll();
    }

    @Test
    public void firstStartExpandsTheResourcesAndSaves() throws Exception {
        // The repeat mode is stored as an enum name in the screen's preferences, and the last
        // assertion expects the shared playlist to take it from there.
        prefs("com.mivorio.dev230101.app214381.SoundBoardActivity", "REPEAT_MODE", "ALL_TRACKS");
        // No playlist file exists yet, so this first start builds the list from the resources.
        Audio20771 a = open().get();
        assertEquals(RES, rows(a));
        // A refresh item with no action view means the spinner is gone once the drained jobs have
        // ended.
        assertNull(refresh(a).getActionView());
        assertEquals(LoadStatus.SAVED, Audio20771_PlaylistManager.readStatus(app));
        // Reading the file back through PlaylistRulesTest.load shows the save wrote the expanded
        // titles.
        assertEquals(RES, PlaylistRulesTest.titles(PlaylistRulesTest.load(app, FILE)));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio20771_PlaylistManager.getSharedPlaylist().repeatMode);
    }

    @Test
    public void laterStartLoadsAFreshHandWrittenFile() throws Exception {
        // The file written below has no repeat mode, so ONE_TRACK can only come from these
        // preferences.
        prefs("com.mivorio.dev230101.app214381.SoundBoardActivity", "REPEAT_MODE", "ONE_TRACK");
        write("");  // no timestamp: the file's last change counts
        assertEquals(HAND, rows(open().get()));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Audio20771_PlaylistManager.getSharedPlaylist().repeatMode);
    }

    @Test
    public void laterStartExpandsAStaleFile() throws Exception {
        // A timestamp of 1 is far in the past, so the file counts as stale: the resources are
        // expanded again and saved over it.
        write("\"timestamp\": 1,");
        assertEquals(RES, rows(open().get()));
        assertEquals(RES, PlaylistRulesTest.titles(PlaylistRulesTest.load(app, FILE)));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerUntilDoneOrError() throws Exception {
        // A fresh hand-written file first, so the list starts as HAND and the switch to RES shows
        // the refresh did its work.
        write("");
        Audio20771 a = open().get();
        clickRefresh(a);
        // The spinner is showing while the expand job is queued and not yet drained.
        assertNotNull(refresh(a).getActionView());
        services.drain();
        assertNull(refresh(a).getActionView());
        assertEquals(RES, rows(a));
        clickRefresh(a);
        Audio20771_PlaylistManager.setSharedPlaylist(null);  // the expand job finds nothing to expand
        services.drain();
        // The failure is stored as the status, and the spinner still goes away.
        assertEquals(LoadStatus.ERROR_EXPANDING, Audio20771_PlaylistManager.readStatus(app));
        assertNull(refresh(a).getActionView());
    }

    @Test
    public void restartAndStopFollowTheStoredStatus() throws Exception {
        // The first open expands and saves; deleting the file afterwards lets the next step see
        // whether the stop writes it again.
        open();
        app.deleteFile(FILE);
        c.pause().stop();
        services.drain();
        assertTrue(app.getFileStreamPath(FILE).exists());  // onStop saved
        write("");
        // restart().resume() runs onRestart, onStart and onResume; the test expects the stored
        // status to decide between loading the file and expanding again.
        c.restart().resume();
        services.drain();
        assertEquals(HAND, rows(c.get()));  // SAVED: loaded again
        c.pause().stop();
        services.drain();
        // Forces the stored status to EXPANDED, so the next start expands even though the HAND
        // file is fresh.
        status("EXPANDED");
        c.restart().resume();
        services.drain();
        assertEquals(RES, rows(c.get()));  // EXPANDED: expanded again
        // With SAVING stored, the stop must leave the deleted file missing.
        status("SAVING");
        app.deleteFile(FILE);
        c.pause().stop();
        services.drain();
        assertFalse(app.getFileStreamPath(FILE).exists());  // no save while saving
    }

    @Test
    @Config(shadows = NotExpandable.class)
    public void notExpandableBuildsTheResourcesWithoutTheManager() throws Exception {
        // The shadow makes the expandable flag false, and the screen then shows RES with no
        // refresh item, no stored status and no file.
        Audio20771 a = open().get();
        assertEquals(RES, rows(a));
        assertNull(refresh(a));
        assertEquals(LoadStatus.UNKNOWN, Audio20771_PlaylistManager.readStatus(app));
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    /** R.bool.Audio20771_playlist_expandable reads false; every other boolean resource is read as is. */
    @Implements(Resources.class)
    public static class NotExpandable extends ShadowResources {
        /**
         * The Resources object this shadow stands over, injected by Robolectric.
         */
        @RealObject Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Short-circuit: for the flag id the real method is never reached; any other id goes
            // through the reflector to the unshadowed getBoolean.
            return id != R.bool.Audio20771_playlist_expandable && reflector(Real.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct boolean getBoolean(int id);
        }
    }

    ActivityController<Audio20771> open() throws Exception {
        // setup() runs create, start, postCreate, resume and visible; draining afterwards runs the
        // services the screen started during those steps.
        c = Robolectric.buildActivity(Audio20771.class).setup();
        services.drain();
        return c;
    }

    void write(String timestamp) throws Exception {
        // The argument is spliced in before the playlist key, so it must be empty or end in a
        // comma, as "\"timestamp\": 1," does.
        Files.writeString(app.getFileStreamPath(FILE).toPath(), "{" + timestamp
                + " \"playlist\": {\"id\": \"Audio20771/playlist_0\", \"folder\": \"Audio20771\", \"items\": ["
                + "{\"uri\": \"chime.wav\", \"title\": \"Chime\", \"trackType\": \"FILE\"},"
                + "{\"uri\": \"https://example.invalid/song.mp3\", \"title\": \"Song\", \"trackType\": \"FILE\"},"
                + "{\"uri\": \"https://example.invalid/radio\", \"title\": \"Radio\", \"trackType\": \"LIVE_STREAM\"}]}}");
    }

    void prefs(String name, String key, String value) {
        // Mode 0 is MODE_PRIVATE, and commit() writes synchronously, so the value is there before
        // the screen opens.
        app.getSharedPreferences(name, 0).edit().putString(key, value).commit();
    }

    void status(String s) {
        // The same preferences name and STATUS key that PlaylistRulesTest sets before checking
        // isExpanding and isSavingOrExpanding.
        prefs("com.mivorio.dev230101.app214381.Audio20771.PlaylistManager", "STATUS", s);
    }

    static void clickRefresh(Audio20771 a) {
        // Goes through the window's options-panel action, as a menu tap would, so the activity's
        // item handler runs.
        a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0);
    }

    static MenuItem refresh(Audio20771 a) {
        // Null when the screen built no refresh item, as in the not-expandable case.
        return shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
    }

    static String rows(Audio20771 a) {
        // Reads the adapter's data, not the laid-out views, so rows that are off screen count too.
        TrackListAdapter t = (TrackListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        String s = "";
        for (int i = 0; i < t.getItemCount(); i++) {
            s += " " + t.getItem(i).title;
        }
        // trim drops the leading space; an empty list gives an empty string.
        return s.trim();
    }
}
