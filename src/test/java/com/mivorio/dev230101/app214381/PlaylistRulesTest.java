/*
 * Checks Playlist's navigation, index and match rules and its JSON file form directly, then the
 * playlist manager's failure and cancel paths by calling its onStartCommand. A
 * LocalBroadcastManager receiver turns each broadcast into "ACTION STATUS" text in got, and
 * expect() compares that text with the stored status before clearing it. run() builds a new
 * manager for each batch and holds the worker loopers while the intents go in, then lets them and
 * the main looper run. tearDown destroys every manager and unregisters the receiver. three(),
 * load() and titles() are also used by PlaylistJobsTest.
 */
package com.mivorio.dev230101.app214381;

import static com.mivorio.dev230101.app214381.Audio20771_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Playlist's own rules, its JSON file, and the playlist manager's error and cancel paths. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the action's last dot-separated part, a space and the status extra, for
     * example "ERROR ERROR_SAVING".
     */
    final List<String> got = new ArrayList<>();
    /**
     * Every manager run() built, so tearDown can destroy each one.
     */
    final List<Audio20771_PlaylistManager> managers = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // The greedy regex removes everything up to the last dot, so an action ending in
            // ".ERROR" becomes "ERROR".
            got.add(i.getAction().replaceAll(".*\\.", "") + " " + i.getStringExtra(EXTRA_STATUS));
        }
    };

    @After
    public void tearDown() {
        managers.forEach(Audio20771_PlaylistManager::onDestroy);
        // The broadcast manager is one per process and outlives the test, so the receiver is
        // removed here.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist p = three();
        // The test expects a first MANUAL next to succeed and leave the index at 0, and previous
        // at index 0 to fail.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        // At the last index with the default mode, a track ending does not advance.
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        // ONE_TRACK lets a track ending replay the same item but refuses a MANUAL step past the
        // end, so the index stays 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        // ALL_TRACKS wraps both ways: 2 goes to 0 on next, and 0 goes back to 2 on previous.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void validIndexesAndMatching() {
        Playlist p = three();
        // Valid indexes run from 0 to size minus 1, here 0 to 2; getItem outside them returns
        // null.
        assertFalse(p.isValidIndex(-1));
        assertTrue(p.isValidIndex(0) && p.isValidIndex(2));
        assertFalse(p.isValidIndex(3));
        assertNull(p.getItem(3));
        Playlist q = three();
        assertTrue(p.matches(q));
        // Changing only ownerClassName breaks the match, and a null argument never matches.
        q.ownerClassName = "other";
        assertFalse(p.matches(q) || p.matches(null));
    }

    @Test
    public void jsonFileRoundTrip() throws Exception {
        Playlist p = three();
        // Each optional field gets a non-default value, so the round trip can't pass on defaults
        // alone.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.currentIndex = 1;
        p.playbackPosition = 1500;
        p.settings = "s";
        p.items.get(0).album = "al";
        p.items.get(0).year = "1999";
        Playlist.PlaylistFile out = new Playlist.PlaylistFile(p);
        out.save(app, "x.json");
        Playlist.PlaylistFile in = new Playlist.PlaylistFile();
        in.load(app, "x.json");
        // The timestamp must come back unchanged through save and load.
        assertEquals(out.timestamp, in.timestamp);
        Playlist q = new Playlist(in, app);
        // Rebuilding the JSON from the loaded Playlist and comparing the text shows that
        // Playlist(in, app) loses nothing.
        assertEquals(out.playlistJson.toString(), new Playlist.PlaylistFile(q).playlistJson.toString());
        assertEquals(p.items, q.items);
        // A missing file surfaces as FileNotFoundException from load.
        assertThrows(FileNotFoundException.class, () -> in.load(app, "none.json"));
    }

    @Test
    public void managerErrorsAndCancelsAreStoredAndBroadcast() throws Exception {
        IntentFilter f = new IntentFilter(ACTION_ERROR);
        f.addAction(ACTION_PLAYLIST_NOT_LOADED);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the ERROR and PLAYLIST_NOT_LOADED actions in the default category are heard.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
        // An empty filename makes the load fail with an ERROR broadcast carrying ERROR_LOADING.
        run(intent(ACTION_LOAD, ""));
        expect("ERROR ERROR_LOADING");
        // A file that exists but isn't JSON gives PLAYLIST_NOT_LOADED instead of ERROR.
        Files.writeString(app.getFileStreamPath("bad.json").toPath(), "not json");
        run(intent(ACTION_LOAD, "bad.json"));
        expect("PLAYLIST_NOT_LOADED ERROR_LOADING");  // Audio20771 then expands again
        setSharedPlaylist(null);  // a screen left open by an earlier test may have set one
        // Expanding with no shared playlist fails; saving with none fails, and so does saving a
        // playlist to an empty filename.
        run(intent(ACTION_EXPAND, "x.json"));
        expect("ERROR ERROR_EXPANDING");
        run(intent(ACTION_SAVE, "x.json"));
        expect("ERROR ERROR_SAVING");
        setSharedPlaylist(three());
        run(intent(ACTION_SAVE, ""));
        expect("ERROR ERROR_SAVING");
        // The CANCEL goes into the same held batch, so it reaches the manager before the load
        // runs, and the result is a cancel status rather than a parse error.
        run(intent(ACTION_LOAD, "bad.json"), intent(ACTION_CANCEL, null));
        expect("ERROR CANCELLED_LOADING");
        run(intent(ACTION_EXPAND, "x.json"), intent(ACTION_CANCEL, null));
        expect("ERROR CANCELLED_EXPANDING");
        // isExpanding holds for EXPANDING but not for SAVING; isSavingOrExpanding holds for both.
        status("EXPANDING");
        assertTrue(isExpanding(app) && isSavingOrExpanding(app));
        status("SAVING");
        assertTrue(!isExpanding(app) && isSavingOrExpanding(app));
    }

    void status(String s) {
        // commit() writes synchronously, so the static status checks read the new value.
        app.getSharedPreferences("com.mivorio.dev230101.app214381.Audio20771.PlaylistManager", 0)
                .edit().putString("STATUS", s).commit();
    }

    /** A new manager gets the intents while its worker is held, so a CANCEL is in before the job runs. */
    void run(Intent... intents) {
        // The looper list is taken after create(), so any looper made during create is among those
        // paused.
        Audio20771_PlaylistManager m = Robolectric.buildService(Audio20771_PlaylistManager.class).create().get();
        managers.add(m);
        List<Looper> workers = new ArrayList<>(ShadowLooper.getAllLoopers());
        // Only the background loopers are held; the main looper is idled separately at the end.
        workers.remove(Looper.getMainLooper());
        workers.forEach(l -> shadowOf(l).pause());
        for (Intent i : intents) {
            // Every intent in the batch gets start id 1.
            m.onStartCommand(i, 0, 1);
        }
        workers.forEach(l -> shadowOf(l).unPause());
        // Idling a background looper waits until its queued work is done; the main looper then
        // delivers what that work posted, such as the broadcasts.
        workers.forEach(l -> shadowOf(l).idle());
        shadowOf(Looper.getMainLooper()).idle();
    }

    void expect(String s) {
        assertEquals(List.of(s), got);
        // The second word of the expected text must also be the stored status name, for example
        // ERROR_SAVING.
        assertEquals(s.split(" ")[1], readStatus(app).name());
        // Cleared so the next expect sees only new broadcasts.
        got.clear();
    }

    Intent intent(String action, String filename) {
        // Every intent carries the same four resource-array ids for the track data; only the
        // action and filename differ between calls.
        return new Intent(action, null, app, Audio20771_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio20771_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio20771_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio20771_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio20771_track_types);
    }

    static Playlist three() {
        // Three tracks A, B and C: two FILE and one LIVE_STREAM, with null in the descriptions
        // slot; ownerClassName is set so matches() has a value to compare.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("Audio20771/playlist_0", "T");
        b.ownerClassName = "Owner";
        return b.addTracks(new String[] {"a.wav", "https://example.invalid/b.mp3", "c.wav"},
                new String[] {"A", "B", "C"}, null, new String[] {"FILE", "FILE", "LIVE_STREAM"}).build();
    }

    /**
     * Throws whatever load throws, for example FileNotFoundException when the file is missing.
     */
    static Playlist load(Context c, String name) throws Exception {
        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        f.load(c, name);
        return new Playlist(f, c);
    }

    static String titles(Playlist p) {
        // Titles in item order joined by single spaces, in the same form as PlaylistJobsTest's
        // expected strings.
        String s = "";
        for (AudioItem i : p.items) {
            s += " " + i.title;
        }
        return s.trim();
    }
}
