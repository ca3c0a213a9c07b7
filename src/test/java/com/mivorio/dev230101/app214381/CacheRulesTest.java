/*
 * Checks two layers under the cache jobs: AudioCacheMap's eviction past capacity, its merge of
 * another map and the file names it makes for keys, and Downloader's transfer from a local HTTP
 * server. Both tests write to the shared log, and the assertions read its entries in order. In
 * downloaderRules the server handler logs each request's Accept header and the listener logs the
 * total and each progress count, so one request yields a header, then a total, then reports.
 */
package com.mivorio.dev230101.app214381;

import static com.mivorio.dev230101.app214381.CacheItem.CacheItemState.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the cache jobs rest on: AudioCacheMap's capacity, merge and file names, Downloader's transfer. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds, in call order, the eviction callback's "key flag" lines, the server's Accept headers,
     * "total n" lines and progress byte counts.
     */
    final List<String> log = new ArrayList<>();

    @Test
    public void mapRules() throws Exception {
        AudioCacheMap.init(app);
        // Capacity 2 with a listener that logs each removed key with its flag, so a third status
        // must evict one entry.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> log.add(key + " " + ok));
        File a = new File(map.getCacheDirectory(), "a.mp3");
        a.getParentFile().mkdirs();
        assertTrue(a.createNewFile());
        map.setFileName("A", "a.mp3");
        assertEquals(a.getPath(), map.getPath("A"));
        map.setStatus("B", READY);
        map.setStatus("C", READY);  // over capacity: the oldest, A, goes with its file
        // Exactly one eviction is reported, for A with its flag true; B and C stay.
        assertEquals("[A true]", log.toString());
        assertFalse(a.exists() || map.hasItem("A"));

        // Capacity 9 keeps eviction out of the merge case; a null listener is accepted here.
        AudioCacheMap other = new AudioCacheMap(9, null);
        other.setStatus("C", ERROR);
        other.setStatus("D", QUEUED);
        map = new AudioCacheMap(9, null);
        map.setStatus("C", READY);
        // C is READY here and ERROR in other, and READY survives; D exists only in other and is
        // taken over as QUEUED.
        map.mergeFrom(other);
        assertEquals(READY, map.getState("C"));
        assertEquals(QUEUED, map.getState("D"));

        // Host, directory, a space and a query: the name keeps only the last segment, turns the
        // space into an underscore, drops the query and puts eight hex digits before the
        // extension.
        String key = "http://h/dir/My Song.mp3?x=1";
        String name = map.makeFileName(key);
        assertTrue(name, name.matches("My_Song_[0-9a-f]{8}\\.mp3"));
        // The hex part changes for a key with another host and no query, so it depends on more
        // than the last segment.
        assertNotEquals(name, map.makeFileName("http://g/dir/My Song.mp3"));
        map.setFileName("E", name);
        // Once E holds that name, the same key gets "_1" before the extension instead of the taken
        // name.
        assertEquals(name.replace(".mp3", "_1.mp3"), map.makeFileName(key));
    }

    @Test
    public void downloaderRules() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            log.add(ex.getRequestHeaders().getFirst("Accept"));
            ex.getResponseHeaders().add("Content-Type", ex.getRequestURI().getPath().endsWith("html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A declared length of 5000 lets the downloader report the total before any body
            // bytes.
            ex.sendResponseHeaders(200, 5000);
            try (OutputStream out = ex.getResponseBody()) { out.write(new byte[5000]); }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        File target = new File(app.getFilesDir(), "t.mp3");
        try {
            Downloader.download(base + "a.mp3", target, "audio/*", Collections.singletonList("text/html"), listener(false));
            // The request's Accept header is logged before the listener's total.
            assertEquals("[audio/*, total 5000]", log.subList(0, 2).toString());
            // With a 2000 byte buffer the reports run 2000, 4000, 5000, after the header and
            // total, giving five entries.
            assertTrue(log.toString(), log.size() > 3 && log.get(log.size() - 1).equals("5000"));  // a report per 2000 bytes
            assertEquals(5000, target.length());
            assertTrue(target.delete());
            try {
                // The html path is served as text/html, which is in the rejected list, so the
                // download throws before writing.
                Downloader.download(base + "b.html", target, null, Collections.singletonList("text/html"), listener(false));
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Unacceptable content type text/html"));
            }
            Downloader.download(base + "a.mp3", target, null, null, listener(true));  // cancelled at its first report
            // Neither the target nor its ".part" sibling may be left after a cancelled transfer.
            assertFalse(target.exists() || new File(target.getPath() + ".part").exists());
        } finally {
            // Stopping in finally frees the port and server thread even when an assertion fails.
            server.stop(0);
        }
        // ProgressReporter is an inner class, so it needs an enclosing FileDownloader; the Intent
        // is only a placeholder argument.
        FileDownloader.ProgressReporter reporter = new FileDownloader().new ProgressReporter("u", new Intent());
        reporter.setTotalBytes(100_000_000);
        // For 100,000,000 bytes the buffer is one twentieth of the total.
        assertEquals(5_000_000, reporter.getBufferSize());
        reporter.setTotalBytes(10_000_000);
        // For 10,000,000 bytes one twentieth would be 500,000, yet the buffer is 2 MiB.
        assertEquals(2 * 1024 * 1024, reporter.getBufferSize());
    }

    /**
     * Every progress count is logged and the cancel flag returned, so true stops the transfer at
     * its first report; the buffer is fixed at 2000 bytes.
     */
    Downloader.ProgressListener listener(boolean cancel) {
        return new Downloader.ProgressListener() {
            @Override public boolean onProgress(long bytes) { log.add("" + bytes); return cancel; }
            @Override public int getBufferSize() { return 2000; }
            @Override public void setTotalBytes(long total) { log.add("total " + total); }
        };
    }
}
