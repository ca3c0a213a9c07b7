/*
 * Robolectric tests that drive Audio20771's track list context menu against an HttpServer on a
 * free loopback port. They then check AudioCacheService records, the cache map files and the
 * broadcasts that were sent. setUp clears static playlist and cache map state, starts the server
 * and writes a playlist of one local and two remote tracks. Each test calls open, which binds the
 * services, builds the activity and registers a receiver that logs every cache and downloader
 * broadcast into seen. The hit and gate latches let the server pause a transfer halfway, so
 * cancellation can be tested while bytes are still arriving.
 */
package com.mivorio.dev230101.app214381;

import static com.mivorio.dev230101.app214381.CacheItem.CacheItemState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The cache jobs as a user runs them: Audio20771's context menu on remote tracks of a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    static final String X = "com.mivorio.dev230101.app214381.";
    final Application app = RuntimeEnvironment.getApplication();
    final Services services = new Services();
    final List<String> seen = new ArrayList<>();
    HttpServer server;
    /**
     * accept holds the last request's Accept header and stays null until a request arrives. type
     * and status shape the server's reply, so a test can change them between clicks.
     */
    String url, url2, accept, type = "audio/mpeg";
    int status = 200;
    /**
     * With both latches null the server answers at once. When set, hit is counted down after the
     * first 1000 bytes and gate holds back the rest.
     */
    CountDownLatch hit, gate;
    ActivityController<Audio20771> ctl;
    AudioCacheService cache;
    FileDownloader fd;
    /**
     * The download notification as it stood at the last PROGRESS broadcast.
     */
    Notification progress;

    @Before
    public void setUp() throws Exception {
        // The shared playlist and the cache maps are static and outlive a single test, so they are
        // reset first.
        Audio20771_PlaylistManager.setSharedPlaylist(null);
        for (String f : new String[] {"audio_cache.dat", "Audio20771_cache.dat", "other.dat"}) AudioCacheService.putCacheMap(f, null);
        // Port 0 lets the system choose a free port, which the URLs below read back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            accept = ex.getRequestHeaders().getFirst("Accept");
            ex.getResponseHeaders().add("Content-Type", type);
            // Every reply declares 3000 bytes and sends them as 1000 then 2000, so a full download
            // is 3000 bytes long.
            ex.sendResponseHeaders(status, 3000);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                if (gate != null) {  // holds the transfer half way
                    hit.countDown();
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[2000]);
            } catch (InterruptedException e) { }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        url2 = url.replace("song", "song2");
        String track = "{\"uri\":\"%s\",\"title\":\"%s\",\"trackType\":\"FILE\"}";
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "Audio20771_playlist.json"))) {
            // Rows 0, 1 and 2 of the list are chime.wav, song.mp3 and song2.mp3 from the server.
            w.write("{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"id\":\"Audio20771/playlist_0\",\"folder\":"
                    + "\"Audio20771\",\"items\":[" + String.format(track + "," + track + "," + track, "chime.wav", "Chime", url, "Song", url2, "Two") + "]}}");
        }
        // Every media source reports a length of 3000 ms and a 10 ms preparation delay, so
        // playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 10));
    }

    @After
    public void tearDown() {
        // Services go first, while the server still answers any request they have in flight.
        services.destroyAll();
        server.stop(0);
    }

    void open() throws Exception {
        services.bindable(SoundboardService.class, X + "soundboard.action.START", X + "soundboard.action.PLAY");
        cache = services.bindable(AudioCacheService.class);
        ctl = Robolectric.buildActivity(Audio20771.class).setup();
        services.drain();
        IntentFilter f = new IntentFilter();
        for (String a : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"}) f.addAction(X + a);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {  // runs after the cache service's receivers
                String m = i.getStringExtra(X + "extra.FILE");
                if (m == null) m = i.getStringExtra(X + "extra.ERROR_MESSAGE");
                seen.add(i.getAction().replace(X, "").replace("broadcast.", "") + " " + (m != null ? m : i.getStringExtra(X + "extra.FROM_URI")));
                // Read at each progress broadcast so that the test can check the last progress
                // value.
                if (i.getAction().endsWith("PROGRESS")) progress = shadowOf(app.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
            }
        }, f);
    }

    /** Opens the row's context menu and clicks the item of the given action (group id). */
    void click(int row, int action) {
        // A long press shows the context menu as a dialog whose list items are the MenuItems; the
        // entry whose group id matches the action is clicked.
        RecyclerView list = ctl.get().findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = d.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) if (((MenuItem) items.getItem(i)).getGroupId() == action) shadowOf(d).clickOnItem(i);
    }

    /** Hands the next started intent to FileDownloader without waiting for its worker. */
    void toDownloader(int startId) {
        // The next recorded start intent is passed to onStartCommand directly with a chosen start
        // id, so the test decides when each request reaches the downloader.
        fd.onStartCommand(shadowOf(app).getNextStartedService(), 0, startId);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds and runs the main looper each time so that posted
        // broadcasts and callbacks are delivered. The final assert fails the test on timeout.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The app's private files, where the cache map files are kept.
     */
    File dat(String name) { return app.getFileStreamPath(name); }

    @Test
    public void download() throws Exception {
        open();
        // Row 1 is song.mp3 and group 12 is the download entry.
        click(1, 12);
        services.drain();
        assertEquals("audio/*", accept);
        assertEquals(3000, new File(cache.getItemPath(url)).length());
        assertTrue(cache.isCached(url));
        assertEquals(DOWNLOADED, cache.getItem(url).state);
        assertEquals(3000, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        // The last two entries show the download finishing and then the map being saved; SAVED
        // carries none of the three extras, hence null.
        assertTrue(seen.toString(), seen.toString().endsWith("AudioCache.DOWNLOADED " + url + ", AudioCache.SAVED null]"));
        assertTrue(AudioCacheMap.readFrom(dat("audio_cache.dat"), 9).isCached(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDownload() throws Exception {
        open();
        fd = services.bindable(FileDownloader.class);
        // The first transfer pauses after 1000 bytes until gate is released.
        hit = new CountDownLatch(1);
        gate = new CountDownLatch(1);
        click(1, 12);
        toDownloader(1);
        assertTrue(hit.await(10, TimeUnit.SECONDS));  // song is being fetched,
        // song2 is queued and then cancelled while song is still held, so the cancellation reaches
        // a request that has not started.
        click(2, 12);
        toDownloader(2);  // song2 waits in the queue
        click(2, 13);
        toDownloader(3);
        gate.countDown();
        waitFor(() -> seen.contains("FileDownloader.CANCELLED " + url2) && cache.isCached(url));
        assertEquals(CANCELLED, cache.getItem(url2).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
        services.drain();  // saves the map

        // Second case: song2 is cancelled in the middle of its own transfer, with a new downloader
        // instance and new latches.
        fd = services.bindable(FileDownloader.class);
        hit = new CountDownLatch(1);
        gate = new CountDownLatch(1);
        seen.clear();
        click(2, 12);
        toDownloader(1);
        assertTrue(hit.await(10, TimeUnit.SECONDS));  // song2 is being fetched
        click(2, 13);
        toDownloader(2);
        assertTrue(shadowOf(fd).isStoppedBySelf());
        fd.onDestroy();  // the system's part: a service that stopped itself is destroyed
        gate.countDown();
        waitFor(() -> seen.lastIndexOf("FileDownloader.CANCELLED " + url2) > 0);  // twice: at the request and when the transfer stops
        assertEquals(CANCELLED, cache.getItem(url2).state);
        // No DOWNLOADED broadcast and no partial file is left for the cancelled transfer.
        assertFalse(seen.toString(), seen.toString().contains("DOWNLOADED " + url2));
        assertFalse(new File(cache.getItemPath(url2)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteDownload() throws Exception {
        open();
        click(1, 12);
        services.drain();
        File file = new File(cache.getItemPath(url));
        click(1, 19);
        waitFor(() -> seen.contains("AudioCache.DELETED " + url));
        assertFalse(file.exists());
        assertEquals(READY, cache.getItem(url).state);
        assertFalse(cache.isCached(url));
        click(1, 12);
        services.drain();
        // The cached file is removed outside the service to test deleting a record whose file is
        // already gone.
        assertTrue(file.delete());
        seen.clear();
        click(1, 19);  // the file is gone: the record is reset at once
        assertEquals(READY, cache.getItem(url).state);
        assertFalse(cache.isCached(url));
        services.drain();
        // No broadcast was sent for that delete.
        assertEquals("[]", seen.toString());
        click(1, 12);
        services.drain();
        click(1, 19);
        cache.onDestroy();  // the screen closes before the delete has finished
        waitFor(() -> seen.contains("AudioCache.DELETED " + url));
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlay() throws Exception {
        open();
        // Group 11 downloads the track and then plays it.
        click(1, 11);
        services.drain();
        AudioService player = services.get(AudioService.class);
        assertEquals(url, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        click(2, 11);
        services.drain();
        assertEquals(url2, player.getCurrentItem().uri);
        click(1, 11);  // already downloaded: its cached file plays
        services.drain();
        assertEquals(url, player.getCurrentItem().uri);
        // A track played from its cached file is not streamed.
        assertTrue(player.isPlaying() && !player.isStreaming());
    }

    @Test
    public void cacheFile() throws Exception {
        // Each map file starts with one downloaded record.
        write("audio_cache.dat", "http://h/a");
        write("Audio20771_cache.dat", "http://h/b");
        open();
        assertTrue(cache.hasItem("http://h/a") && cache.hasItem("http://h/b"));
        // The screen's own map file is merged into the service and then deleted; isNotFound
        // records that it is gone, so a new file with that name is ignored when the screen
        // restarts.
        waitFor(() -> !dat("Audio20771_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio20771_cache.dat"));
        write("Audio20771_cache.dat", "http://h/c");
        ctl.pause().stop().restart().resume();
        services.drain();
        assertFalse(cache.hasItem("http://h/c"));  // merged once only

        click(1, 12);
        cache.switchCache("other.dat", false);  // as another screen would before the download ends
        services.drain();
        assertFalse(cache.hasItem(url));
        AudioCacheMap map = AudioCacheMap.readFrom(dat("audio_cache.dat"), 9);
        assertTrue(map.isCached(url) && map.getState(url) == DOWNLOADED && map.hasItem("http://h/b"));

        Thread.sleep(5);  // a change in the last save's millisecond counts as saved
        cache.setItemStatus("http://h/d", DOWNLOADED);
        cache.onDestroy();
        services.drain();
        // Destroying the service writes the changed map to the file it switched to.
        assertTrue(AudioCacheMap.readFrom(dat("other.dat"), 9).hasItem("http://h/d"));
    }

    void write(String file, String key) throws Exception {
        // A new map holding one DOWNLOADED key, written to the file that AudioCacheService reads.
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.setStatus(key, DOWNLOADED);
        map.writeTo(dat(file));
    }

    @Test
    public void cacheSync() throws Exception {
        // External storage is reported as mounted for this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        RecyclerView list = ctl.get().findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();  // plays chime.wav
        services.drain();
        // This sets up three states for the sync to resolve: a file on disk for song.mp3 under a
        // DOWNLOADED record, song2 marked PLAYING although nothing plays it, and chime.wav
        // actually playing.
        File file = new File(cache.getCachePath(), "song.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setItemStatus(url, DOWNLOADED);
        cache.cacheMap.setFileName(url, "song.mp3");
        cache.setItemStatus(url2, PLAYING);
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);  // holds CacheSyncTask back until the restart is done
        ctl.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        boolean[] redrawn = {false};
        // Registered after the restart, so only the sync's own change sets the flag.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { redrawn[0] = true; }
        });
        assertEquals(1, tasks.size());
        // Runs the held sync task; its result is delivered on the main looper, which the next line
        // runs.
        tasks.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(redrawn[0]);
        assertTrue(cache.isCached(url));
        assertEquals(STOPPED, cache.getItem(url2).state);
        assertEquals(PLAYING, cache.getItem("chime.wav").state);
    }

    @Test
    public void errors() throws Exception {
        open();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // With no active network no request reaches the server, and the record stays NONE.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(1, 12);
        services.drain();
        assertNull(accept);
        assertEquals(NONE, cache.getItem(url).state);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // A 404 reply leaves the record in ERROR, with the status line in the message.
        status = 404;
        click(1, 12);
        services.drain();
        assertEquals(ERROR, cache.getItem(url).state);
        assertTrue(seen.toString(), seen.contains("AudioCache.ERROR HTTP error 404 Not Found: " + url));
        status = 200;
        // A reply whose content type is not audio is rejected, and the record stays in ERROR.
        type = "text/html";
        click(1, 12);
        services.drain();
        assertTrue(seen.toString(), seen.contains("AudioCache.ERROR Unacceptable content type text/html: " + url));
        assertEquals(ERROR, cache.getItem(url).state);
        accept = null;
        // When a file already exists under the name the map would give, the download skips the
        // fetch and only marks the track as cached.
        assertTrue(new File(cache.getCachePath(), cache.cacheMap.makeFileName(url)).createNewFile());
        click(1, 12);
        services.drain();
        assertNull(accept);  // not fetched
        assertTrue(cache.isCached(url));
        assertTrue(seen.toString(), seen.contains("AudioCache.SAVED null"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A downloader intent without TO_PATH is rejected with the invalid parameters message.
        app.startService(new Intent(app, FileDownloader.class).putExtra(X + "extra.FROM_URI", url));
        services.drain();
        assertTrue(seen.toString(), seen.contains("FileDownloader.ERROR " + app.getString(R.string.error_invalid_parameters)));
        File dir = new File(cache.getCachePath());  // a folder as the target: the file is named from the url
        app.startService(new Intent(app, FileDownloader.class).putExtra(X + "extra.FROM_URI", url2).putExtra(X + "extra.TO_PATH", dir.getPath()));
        services.drain();
        assertEquals(3000, new File(dir, "song2.mp3").length());
    }
}
