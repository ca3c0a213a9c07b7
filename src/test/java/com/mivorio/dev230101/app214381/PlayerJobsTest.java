/*
 * Drives Audio20771 under Robolectric through taps, long-press context items, buttons, menu
 * actions, rotation and lifecycle steps. After each step it drains the services held by the
 * Services helper and advances the main looper. ShadowMediaPlayer gives every source a 3000 ms
 * length and records each source, so advancing the clock plays a track to its end and the last
 * recorded source shows what was played. With no playlist file written, the built-in list is
 * Chime, Beep and Buzz; writePlaylist replaces it with Chime, A, B and Missing. setUp clears the
 * static playlist and cache map before the services start, and tearDown destroys the activity
 * before the services.
 */
package com.mivorio.dev230101.app214381;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player's jobs, run from Audio20771 as a user runs them, with the services hosted by Services. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // tall enough to show every row of the hand-written playlist
public class PlayerJobsTest {
    /**
     * Prefix shared by the app's actions, extras, broadcasts and preferences name.
     */
    static final String P = "com.mivorio.dev230101.app214381.";
    /**
     * The written playlist's two remote tracks: A gets a cached copy in some tests, B is always
     * played from its URL.
     */
    static final String A = "https://host.invalid/a.mp3", B = "https://host.invalid/b.mp3";
    /**
     * Each data source the shadow player was prepared with, in order; tests compare the last one.
     */
    final List<DataSource> sources = new ArrayList<>();
    /**
     * The most recently created MediaPlayer, captured so a test can fire its error listener.
     */
    MediaPlayer player;
    Services services;
    SoundboardService svc;
    ActivityController<Audio20771> ctl;
    Audio20771 a;

    @Before
    public void setUp() {
        // Each source lasts 3000 ms with a 10 ms preparation delay, so idle(3000) ends a track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sources.add(ds);
            return new ShadowMediaPlayer.MediaInfo(3000, 10);
        });
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        // Both stores are static, so they are cleared before each test so earlier playback or
        // downloads do not carry over.
        Audio20771_PlaylistManager.setSharedPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        services = new Services();
        // svc is the hosted SoundboardService instance that the assertions read playback state
        // from.
        svc = services.bindable(SoundboardService.class, P + "soundboard.action.START", P + "soundboard.action.PLAY");
        services.bindable(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        if (!ctl.get().isDestroyed()) {
            ctl.pause().stop().destroy(); // its receivers would outlive the test in LocalBroadcastManager's static instance
        }
        services.destroyAll();
    }

    // the hand-written playlist of README: an asset, two remote tracks and an asset that is missing
    void writePlaylist() throws Exception {
        Files.writeString(RuntimeEnvironment.getApplication().getFileStreamPath("Audio20771_playlist.json").toPath(),
                "{'playlist': {'id': 'Audio20771/playlist_0', 'folder': 'Audio20771', 'items': [{'uri': 'chime.wav',"
                + "'title': 'Chime'}, {'uri': '" + A + "', 'title': 'A'}, {'uri': '" + B + "', 'title': 'B'},"
                + "{'uri': 'missing.wav', 'title': 'Missing'}]}}");
    }

    void open(Intent intent) throws Exception {
        // setup takes the activity through create, start and resume; run then delivers the service
        // intents it sent.
        ctl = Robolectric.buildActivity(Audio20771.class, intent).setup();
        a = ctl.get();
        run();
    }

    /**
     * Service intents are handled first, then 100 ms on the main looper delivers the broadcasts
     * and posted work they cause.
     */
    void run() throws Exception {
        services.drain();
        idle(100);
    }

    /**
     * Moves the paused main looper's clock forward, which also advances the shadow player's
     * position.
     */
    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void tap(int i) throws Exception {
        row(i).performClick();
        run();
    }

    View row(int i) {
        // findViewHolderForAdapterPosition yields null for a row not laid out; the h800dp
        // qualifier keeps every row on screen.
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView;
    }

    // long press on a row, then item n of its context menu: 0 info, 1 play, 2 pause, 3 stop, 4 reset, 5 download and play
    void context(int rowIndex, int n) {
        row(rowIndex).performLongClick();
        // The long press opens the context menu as an alert dialog; the latest one is the one just
        // shown.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(n);
    }

    void click(int id) throws Exception {
        a.findViewById(id).performClick();
        run();
    }

    void menu(int id) throws Exception {
        // Runs the options item's action without opening the menu.
        a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        run();
    }

    // a tap on the action bar's overflow button
    void openMenu() {
        ArrayList<View> found = new ArrayList<>();
        // The overflow button is found by its content description; idle(0) lets the menu open and
        // be prepared.
        a.getWindow().getDecorView().findViewsWithText(found, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        idle(0);
    }

    void rotate(int rotation) throws Exception {
        // The display rotation is set before recreate so the new activity sees it; a must then
        // point at the new instance.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
        a = ctl.recreate().get();
        run();
    }

    String rowText(int i) {
        // A row's item view is itself the TextView.
        return ((TextView) row(i)).getText().toString();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    String title() {
        return svc.getCurrentItem().title;
    }

    // a cached copy of url, as the cache holds a finished download
    String cache(String url) throws Exception {
        // The file is named after the URL's last segment and holds 8 bytes; registering its path
        // and marking it cached makes the service play the file instead of streaming.
        File file = new File(a.getFilesDir(), url.substring(url.lastIndexOf('/') + 1));
        Files.write(file.toPath(), new byte[8]);
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        map.setFileName(url, file.getPath());
        map.setCached(url, true);
        return file.getPath();
    }

    @Test
    public void tapAndContextPlayPlayAssetCachedAndRemoteTracks() throws Exception {
        writePlaylist();
        open(null);
        tap(0);
        assertTrue(svc.isPlaying());
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("\u25B6 Chime", rowText(0));
        // From here A has a local copy, so playing it must use that path and not stream.
        String path = cache(A);
        context(1, 1);
        run();
        assertEquals("A", text(R.id.track_title));
        assertEquals(DataSource.toDataSource(path), sources.get(sources.size() - 1));
        assertFalse(svc.isStreaming());
        context(2, 1);
        run();
        assertEquals(DataSource.toDataSource(B), sources.get(sources.size() - 1));
        assertTrue(svc.isPlaying() && svc.isStreaming());
        assertEquals("\u25B6 B", rowText(2));
    }

    @Test
    public void buttonsPlayPauseStopAndMove() throws Exception {
        // Built without open(), so service intents are not yet drained and no playlist is loaded.
        ctl = Robolectric.buildActivity(Audio20771.class).setup();
        a = ctl.get();
        click(R.id.next); // the playlist is not loaded yet
        assertEquals(a.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        click(R.id.play);
        assertEquals("Chime", title());
        click(R.id.pause);
        assertTrue(svc.isPaused());
        click(R.id.play);
        assertTrue(svc.isPlaying());
        click(R.id.stop);
        assertTrue(svc.isStopped());
        click(R.id.next);
        assertEquals("Beep", title());
        assertEquals("\u25B6 Beep", rowText(1));
        click(R.id.prev);
        assertEquals("Chime", title());
        // the service plays another playlist: next only moves this list's selection
        Playlist other = new Playlist.PlaylistBuilder("Other/playlist_0", "Other").build();
        svc.setPlaylist(other);
        click(R.id.next);
        assertEquals("\u25B6 Beep", rowText(1));
        assertSame(other, svc.getPlaylist());
        assertEquals("Chime", title());
    }

    @Test
    public void repeatIndicatorCyclesAndMenuSetsTheStoredMode() throws Exception {
        open(null);
        SharedPreferences prefs = a.getSharedPreferences(P + "SoundBoardActivity", 0);
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // Starting from OFF, each click moves to the next mode: ONE_TRACK, ALL_TRACKS, then OFF,
        // with a toast, a stored value and the service's mode each time.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
            assertEquals(modes[i], svc.getRepeatMode().name());
        }
        for (int i = 0; i < 3; i++) {
            menu(items[i]);
            // Opening the overflow makes the menu read the stored mode, so the chosen item must be
            // checked.
            openMenu(); // onPrepareOptionsMenu checks the stored mode
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
            assertTrue(shadowOf(a).getOptionsMenu().findItem(items[i]).isChecked());
        }
    }

    @Test
    public void repeatModeDecidesWhatFollowsAnEndedTrackAndWherePrevNextGo() throws Exception {
        open(null);
        // Row 1 is Beep in the built-in list; after its 3000 ms Buzz, the last, follows.
        tap(1);
        idle(3000); // off: the next track
        assertEquals("Buzz", title());
        click(R.id.next); // off: no wrap
        assertEquals("Buzz", title());
        idle(3000); // off: stops after the last
        assertTrue(svc.isStopped());
        menu(R.id.repeat_mode_single);
        tap(0);
        idle(3000); // one track: the same again
        assertEquals("Chime", title());
        assertTrue(svc.isPlaying());
        click(R.id.prev); // one track: no wrap
        assertEquals("Chime", title());
        click(R.id.next); // one track: a user's next moves on
        assertEquals("Beep", title());
        menu(R.id.repeat_mode_all);
        tap(2);
        idle(3000); // all tracks: wraps to the first
        assertEquals("Chime", title());
        click(R.id.prev); // all tracks: wraps back to the last
        assertEquals("Buzz", title());
    }

    @Test
    public void timeFollowsPlaybackBlinksWhenPausedReadsZeroWhenStopped() throws Exception {
        open(null);
        tap(0);
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        rotate(Surface.ROTATION_90); // on the new screen the time goes on
        idle(1000);
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, seekBar.getProgress() / 1000);
        assertEquals(3000, seekBar.getMax());
        click(R.id.pause);
        View time = a.findViewById(R.id.time_current);
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(P + "broadcast.POSITION_CHANGED")
                .putExtra(P + "extra.SEEK_POSITION", 1500));
        idle(0);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(1500, seekBar.getProgress());
        click(R.id.stop);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void contextPauseStopAndResetActOnTheCurrentTrackOnly() throws Exception {
        open(null);
        tap(0);
        idle(1000);
        // Items 2, 3 and 4 (pause, stop, reset) on row 1, which is not the current track, change
        // nothing.
        for (int n = 2; n <= 4; n++) {
            context(1, n);
            run();
        }
        assertTrue(svc.isPlaying());
        // A position still at or past 1000 ms shows reset did not touch the playing track.
        assertTrue(svc.getCurrentPosition() >= 1000);
        context(0, 2);
        run();
        assertTrue(svc.isPaused());
        context(0, 4);
        run();
        assertEquals(0, svc.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
        context(0, 3);
        run();
        assertTrue(svc.isStopped());
    }

    @Test
    public void playbackStopsWhenTheUserLeavesButNotOnRotation() throws Exception {
        open(null);
        tap(0);
        // A recreate from rotation keeps playing.
        rotate(Surface.ROTATION_90);
        assertTrue(svc.isPlaying());
        menu(R.id.stop);
        assertTrue(svc.isStopped());
        menu(R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tap(0);
        // Leaving by user action stops playback, and so does a plain pause.
        ctl.userLeaving();
        run();
        assertTrue(svc.isStopped());
        tap(0);
        ctl.pause();
        run();
        assertTrue(svc.isStopped());
        ctl.resume();
        tap(0);
        // The display now differs from the activity's rotation, so this pause is taken as a
        // rotation and playback goes on; only destroy stops it.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        ctl.pause();
        run();
        assertTrue(svc.isPlaying());
        ctl.stop().destroy();
        run();
        assertTrue(svc.isStopped());
    }

    // context item "download and play" on a row; returns the PLAY PendingIntent handed to the cache service
    PendingIntent downloadAndPlay(int rowIndex) {
        context(rowIndex, 5);
        PendingIntent play = null;
        // Consumes every started-service intent recorded so far and keeps the autoplay
        // PendingIntent found among them.
        for (Intent i; (i = shadowOf(a.getApplication()).getNextStartedService()) != null; ) {
            if (i.hasExtra(P + "extra.AUTOPLAY_INTENT")) play = i.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        }
        return play;
    }

    @Test
    public void downloadAndPlayIntentPlaysTheCachedTrackLoadingThePlaylistFirst() throws Exception {
        writePlaylist();
        open(null);
        // Row 1 is A; cache(A) then stands for the finished download before the intent is sent.
        PendingIntent play = downloadAndPlay(1);
        String path = cache(A);
        play.send(); // AudioService has no playlist: it loads it, then plays
        run();
        AudioService audio = services.get(AudioService.class);
        assertEquals("A", audio.getCurrentItem().title);
        assertEquals(DataSource.toDataSource(path), sources.get(sources.size() - 1));
        assertTrue(audio.isPlaying());
        // Row 2 is B, which is not cached, so it plays from its URL.
        downloadAndPlay(2).send(); // now it holds the playlist
        run();
        assertEquals("B", audio.getCurrentItem().title);
    }

    @Test
    public void aTrackThatCannotPlayShowsTheErrorAlsoAfterRotation() throws Exception {
        writePlaylist();
        open(null);
        // Before anything plays, the now-playing text reads no_track.
        assertEquals(a.getString(R.string.no_track), svc.getNowPlayingText());
        tap(3);
        assertEquals(a.getString(R.string.error_playing_track, "Missing"), text(R.id.track_title));
        tap(0);
        // Error 1 is MediaPlayer's unknown error, fired on the player that was just preparing
        // Chime.
        shadowOf(player).invokeErrorListener(1, 0);
        idle(0);
        assertEquals(a.getString(R.string.error_playing_track, "Chime"), text(R.id.track_title));
        assertTrue(svc.isStopped());
        assertEquals(a.getString(R.string.no_track), svc.getNowPlayingText());
        rotate(Surface.ROTATION_90);
        assertEquals(a.getString(R.string.error_playing_track, "Chime"), text(R.id.track_title));
    }

    /**
     * AutoPlayTrack is an index into the built-in list: 2 is Buzz, 1 is Beep.
     */
    @Test
    public void autoPlayTrackPlaysWhenStoppedOrPausedOnAnotherPlaylist() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio20771.class);
        open(new Intent(intent).putExtra("AutoPlayTrack", 2));
        assertEquals("Buzz", title());
        ctl.pause().stop().destroy(); // leaving stops playback
        run();
        Playlist other = new Playlist.PlaylistBuilder("Audio20771/other", "Other")
                .addTracks(new String[] {"chime.wav"}, null, null, new String[] {"FILE"}).build();
        svc.setPlaylist(other);
        // Play and pause intents go straight to onStartCommand with arbitrary start ids, leaving
        // the service paused on the other playlist.
        svc.onStartCommand(new Intent(svc.getPlayAction()), 0, 100);
        idle(100);
        svc.onStartCommand(new Intent(svc.getPauseAction()), 0, 101);
        open(new Intent(intent).putExtra("AutoPlayTrack", 1));
        // Opening with AutoPlayTrack switches the paused service back to this activity's playlist
        // and plays the asked track.
        assertEquals("Audio20771/playlist_0", svc.getPlaylist().id);
        assertEquals("Beep", title());
        assertTrue(svc.isPlaying());
    }
}
