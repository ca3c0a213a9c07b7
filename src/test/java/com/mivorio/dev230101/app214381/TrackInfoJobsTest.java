/*
 * Robolectric tests of the track-info feature. A playlist file with a local asset, a remote song
 * and a live stream is written before the activity opens. Long-pressing a row and choosing the
 * first menu entry shows a progress dialog, which an info dialog later replaces. A local HTTP
 * server serves the stream's status page at /7.html on the stream URL's host, returns the mutable
 * answer field and counts requests in asked. Helpers tag media through
 * ShadowMediaMetadataRetriever, wait on the main looper for the info dialog and flatten its six
 * sections into one string.
 */
package com.mivorio.dev230101.app214381;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.res.AssetFileDescriptor;
import android.os.*;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** Track info: a sound's tags, a live stream's status page, cancel, close and recreate. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoJobsTest {
    private final Services services = new Services();
    private final AtomicInteger asked = new AtomicInteger();
    /**
     * The status page holds six numbers and then the song; the tests read them as current
     * listeners, status, peak, maximum, unique and bitrate. This default is 5 listeners, online,
     * peak 9, max 100, 4 unique, 128 kbps, song "Band - Song".
     */
    private volatile String answer = "5,1,9,100,4,128,Band - Song";
    private HttpServer server;
    private String url;
    private ActivityController<Audio20771> screen;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Turns an asset's file descriptor into the key "asset@" plus its offset, so the data
        // source tagChime registers matches the one built when the app opens that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Audio20771_PlaylistManager.setSharedPlaylist(null);
        services.bindable(SoundboardService.class, "com.mivorio.dev230101.app214381.soundboard.action.START",
                "com.mivorio.dev230101.app214381.soundboard.action.PLAY");
        services.bindable(AudioCacheService.class);
        // Port 0 lets the system choose a free port; url is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", x -> {  // an empty answer is a 500
            // Every request is counted, so a test can check how many times the status page was
            // fetched.
            asked.incrementAndGet();
            byte[] body = answer.getBytes();
            x.sendResponseHeaders(body.length == 0 ? 500 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        services.destroyAll();
        server.stop(0);
    }

    /** Opens the screen on a hand-written playlist (README): an asset, a remote song and a live stream. */
    private ActivityController<Audio20771> open() throws Exception {
        try (FileWriter w = new FileWriter(RuntimeEnvironment.getApplication().getFileStreamPath(
                "Audio20771_playlist.json"))) {
            // The JSON is built with single quotes, which replace turns into double quotes before
            // saving; the timestamp is the current time, and only the third item is a LIVE_STREAM.
            w.write(("{'timestamp':" + System.currentTimeMillis() + ",'playlist':{'id':'Audio20771/playlist_0',"
                    + "'folder':'Audio20771','items':[{'uri':'chime.wav','title':'Chime','description':'Ding'},"
                    + "{'uri':'" + url + "/song.mp3','title':'Song'},{'uri':'" + url + "/stream','title':'Radio',"
                    + "'description':'On air','trackType':'LIVE_STREAM'}]}}").replace('\'', '"'));
        }
        screen = Robolectric.buildActivity(Audio20771.class).setup();
        services.drain();
        return screen;
    }

    private static void tagChime(int key, String value) throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio20771/chime.wav");
        // Tags go on the data source built from the asset's descriptor, offset and length, which
        // the setUp transform turns into an "asset@" key.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(),
                fd.getStartOffset(), fd.getLength()), key, value);
        fd.close();
    }

    /** Long-presses the row and picks "track info": the progress dialog shows. */
    private static Dialog pick(Audio20771 a, int row) {
        ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // clickOnItem(0) picks the first menu entry; the latest dialog must still be the progress
        // dialog right after the click.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return ShadowDialog.getLatestDialog();
    }

    /** Picks "track info" and waits (10 s at most) for the dialog that replaces the progress dialog. */
    private static Dialog info(Audio20771 a, int row) throws Exception {
        Dialog progress = pick(a, row);
        // Each round advances the main looper 10 ms so posted results are delivered, then sleeps 5
        // ms so background work can run; it stops once a newer dialog appears or the deadline
        // passes.
        for (long end = System.nanoTime() + 10_000_000_000L; ShadowDialog.getLatestDialog() == progress
                && System.nanoTime() < end; Thread.sleep(5)) {
            idle(10);
        }
        // If the deadline passed with the progress dialog still up, this assertion fails the test.
        assertFalse(progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The dialog's sections, a hidden one as null. */
    private static String texts(Dialog d) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView t = d.findViewById(id);
            // Each section ends with '|'. A dialog showing only title "Song" and album "Hits"
            // therefore gives "Song|null|Hits|null|null|null|".
            s.append(t.getVisibility() == View.VISIBLE ? t.getText() : null).append('|');
        }
        return s.toString();
    }

    @Test
    public void trackInfoShowsTheSoundsTags() throws Exception {
        tagChime(METADATA_KEY_TITLE, "Bell");
        tagChime(METADATA_KEY_ARTIST, "Ann");
        tagChime(METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(url + "/song.mp3", METADATA_KEY_ALBUM, "Hits");
        var a = open().get();
        Dialog d = info(a, 0);
        // The asset has no album tag, so its album section and heading are hidden; "Ding" comes
        // from the playlist item's description.
        assertEquals("Bell|Ann|null|2001|null|Ding|", texts(d));
        assertEquals(View.GONE, d.findViewById(R.id.album_heading).getVisibility());
        assertEquals("Song|null|Hits|null|null|null|", texts(info(a, 1)));  // no title tag: the item's own
    }

    @Test
    public void liveStreamShowsItsServersStatus() throws Exception {
        var a = open().get();
        // Online: the page's song follows the item's title after a blank line, and the numbers
        // fill the status section with bitrate in kbps.
        assertEquals("Radio\n\nBand - Song|null|null|null|Stream is online\nListeners: 5 (4 unique)\n"
                + "Peak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps|On air|", texts(info(a, 2)));
        // All zeros with an empty song gives an offline status, and no song line is added to the
        // title.
        answer = "0,0,0,0,0,0,";
        assertTrue(texts(info(a, 2)).startsWith("Radio|null|null|null|Stream is offline\n"));
        answer = "nonsense";
        // An unparseable page leaves only the item's own title and description, both times.
        String own = "Radio|null|null|null|null|On air|";
        assertEquals(own, texts(info(a, 2)));
        assertEquals(own, texts(info(a, 2)));
        assertEquals(3, asked.get());  // the failed url was not asked again
    }

    @Test
    public void statusPageAndItsFailures() {
        // The task is built with null and doInBackground runs on this thread, with no activity or
        // executor involved.
        UrlMetadataTask task = new UrlMetadataTask(null);
        // Tags around the numbers are stripped; after the six numeric fields, the rest, "A, B", is
        // the song, comma and all.
        answer = "<html><body>3,1,5,50,2,64,A, B</body></html>";
        var m = task.doInBackground(url + "/stream");
        assertEquals("3 1 5 50 2 64 A, B", m.currentListeners + " " + m.status + " " + m.peakListeners + " "
                + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getCurrentSong());
        // Each must give null: an empty body (a 500), too few fields, and a non-number in the
        // bitrate field.
        for (String bad : new String[]{"", "1,2,3", "1,2,3,4,5,x,song"}) {
            answer = bad;
            assertNull(bad, task.doInBackground(url + "/stream"));
        }
    }

    @Test
    public void cancelCloseAndRecreate() throws Exception {
        // A 60-line title makes the info content tall enough for the scroll view to reach 300.
        tagChime(METADATA_KEY_TITLE, "Bell\n".repeat(60));
        var c = open();
        var gate = new CountDownLatch(1);  // holds the lookups back
        // A task waiting on the gate is queued first on AsyncTask's serial executor, so lookups
        // queued after it cannot start until countDown or 30 s.
        AsyncTask.SERIAL_EXECUTOR.execute(new FutureTask<>(() -> gate.await(30, TimeUnit.SECONDS)));
        pick(c.get(), 0);
        c.recreate();  // the progress dialog comes back and looks up again
        Dialog progress = ShadowDialog.getLatestDialog();
        // The task is read from the recreated activity, whose progress dialog started the second
        // lookup.
        var task = c.get().trackInfoTask;
        // Cancelling the progress dialog while the lookup is held back must cancel the task. Once
        // the gate opens and the sleep lets background work end, track info is not showing and no
        // newer dialog appears.
        progress.cancel();
        idle(0);
        gate.countDown();
        assertTrue(task.isCancelled());
        Thread.sleep(100);
        services.drain();
        assertFalse(c.get().showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());

        // A fresh lookup runs to completion; its text and a scroll to 300 are then checked to
        // survive recreate.
        Dialog d = info(c.get(), 0);
        String shown = texts(d);
        d.findViewById(R.id.scrollview).scrollTo(0, 300);
        c.recreate();
        idle(100);
        d = ShadowDialog.getLatestDialog();
        assertEquals(shown, texts(d));
        assertEquals(300, d.findViewById(R.id.scrollview).getScrollY());
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive button is clicked and the looper idles, showingTrackInfo must be
        // false.
        idle(0);
        assertFalse(c.get().showingTrackInfo);
    }
}
