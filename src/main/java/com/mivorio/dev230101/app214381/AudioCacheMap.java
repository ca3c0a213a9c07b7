/*
 * Holds the download cache's per-URL records in an access-ordered LinkedHashMap, so reading a
 * record through get or changing it makes it the most recent, and trim() drops from the least
 * recently used end. Each mutation changes the record and collects the dropped ones under the
 * map's lock, then deletes their files and calls the callbacks after releasing it. Relative file
 * names resolve against the static directory set by init. writeTo and readFrom share one static
 * lock across all maps.
 */
package com.mivorio.dev230101.app214381;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The download cache's records, keyed by track URL, at most capacity of them: over capacity the
 * least recently used records are dropped and their files deleted. The files live in one
 * directory of the app's, set once by init(Context). Its methods are synchronized, so the
 * loader, saver and updater threads may use it; callbacks are called outside the lock. It is
 * stored as JSON text by writeTo and readFrom.
 */
public class AudioCacheMap {

    /**
     * Told the outcome of deleting each existing file whose record was dropped over capacity; not
     * called for records without a file or whose file is already gone.
     */
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * With capacity 0 nothing stays: a setStatus on it makes a record, and trim() drops that
     * record at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Static, so the writeTo and readFrom calls of every map touch the cache files one at a time.
     */
    private static final Object FILE_LOCK = new Object();
    private static volatile File baseDirectory;

    public volatile DeleteCallback deleteCallback;
    public volatile StatusListener statusCallback;

    private final int capacity;
    /**
     * The true flag orders entries by access: get and put move an entry to the end, so iteration
     * starts at the least recently used record, which is what trim removes first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Sets the directory of every map's files: "audio_cache" in the app's external files
     * directory, or in its internal one when there is no external storage.
     */
    public static void init(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        baseDirectory = new File(dir, "audio_cache");
    }

    public final String getCacheDirectory() {
        final File dir = baseDirectory;
        return (dir != null) ? dir.getAbsolutePath() : "";
    }

    /**
     * containsKey does not count as an access, so unlike the getters this leaves the record's
     * recency unchanged.
     */
    public synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * A copy of the record, or an empty record when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getState(String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.state : CacheItem.CacheItemState.NONE;
    }

    public synchronized boolean isCached(String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return item != null && item.persistent;
    }

    /**
     * The absolute path of the record's file, or "" when it has none.
     */
    public synchronized String getPath(String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? pathOf(item.filePath) : "";
    }

    public synchronized String getName(String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null && item.filePath != null) ? new File(item.filePath).getName() : "";
    }

    public void setStatus(String key, CacheItem.CacheItemState state) {
        if (key == null) return;
        final boolean changed;
        final List<String[]> dropped;
        synchronized (this) {
            final CacheItem item = obtain(key);
            // Compared before the assignment so the listener hears only real changes; a record
            // just made by obtain compares against whatever state a new CacheItem starts with.
            changed = item.state != state;
            item.state = state;
            dropped = trim();
        }
        // Deletes and callbacks run outside the lock so slow file work does not keep other threads
        // out of the map.
        deleteDropped(dropped);
        final StatusListener listener = statusCallback;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public void setSizeAndStatus(String key, int bytes, CacheItem.CacheItemState state) {
        if (key == null) return;
        synchronized (this) {
            // Size and status are set under two separate locks, so another thread may briefly see
            // the new size with the old status.
            obtain(key).size = bytes;
        }
        setStatus(key, state);
    }

    public void setCached(String key, boolean cached) {
        change(key, item -> item.persistent = cached);
    }

    public void setFileName(String key, String fileName) {
        change(key, item -> item.filePath = (fileName != null) ? fileName : "");
    }

    public void setSize(String key, int bytes) {
        change(key, item -> item.size = bytes);
    }

    public void setPlaybackPosition(String key, int ms) {
        change(key, item -> item.playbackPosition = ms);
    }

    /**
     * Applies the change to the key's record (made when missing), then drops what is over
     * capacity; a null key changes nothing.
     */
    private void change(String key, Consumer<CacheItem> change) {
        if (key == null) return;
        final List<String[]> dropped;
        synchronized (this) {
            change.accept(obtain(key));
            dropped = trim();
        }
        deleteDropped(dropped);
    }

    /**
     * A file name for the URL that no other record uses: its last path segment made safe, a hash
     * of the whole URL and the segment's extension, e.g. "track_1a2b3c4d.mp3".
     */
    public synchronized String makeFileName(String key) {
        String segment = (key != null) ? key : "";
        int end = segment.length();
        final int query = segment.indexOf('?');
        if (query >= 0) end = query;
        final int fragment = segment.indexOf('#');
        if (fragment >= 0 && fragment < end) end = fragment;
        segment = segment.substring(0, end);
        segment = segment.substring(segment.lastIndexOf('/') + 1);

        // Splits at the last dot, so "a.b.mp3" gives base "a.b" (later "a_b") and extension "mp3";
        // a segment without a dot has no extension.
        final int dot = segment.lastIndexOf('.');
        String base = (dot >= 0) ? segment.substring(0, dot) : segment;
        String ext = (dot >= 0) ? segment.substring(dot + 1) : "";
        // Continuing the example, "My Song" becomes "My_Song"; the base is cut to 40 characters
        // and the extension to 8 letters and digits.
        base = base.replaceAll("[^A-Za-z0-9_-]", "_");
        if (base.length() > 40) base = base.substring(0, 40);
        // A URL ending in '/' or naming only ".mp3" leaves an empty base, which is replaced by
        // "track".
        if (base.length() == 0) base = "track";
        ext = ext.replaceAll("[^A-Za-z0-9]", "");
        if (ext.length() > 8) ext = ext.substring(0, 8);
        ext = (ext.length() > 0) ? "." + ext : "";

        // %08x prints the int hash as 8 hex digits, with negatives in two's complement, so the
        // stem is "My_Song_" followed by those digits; a null key hashes as 0.
        final String stem = base + "_" + String.format("%08x", (key != null) ? key.hashCode() : 0);
        String name = stem + ext;
        // Different URLs can hash alike, so while another record's file has this name a counter
        // goes before the extension: "_1", then "_2", and so on. Only file names are compared, not
        // directories.
        for (int n = 1; isNameUsedByOther(name, key); n++) {
            name = stem + "_" + n + ext;
        }
        return name;
    }

    /**
     * Adds the records of other that this map lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) return;
        // Copies are taken under other's lock before this map's lock is taken, so the two locks
        // are never held together.
        final LinkedHashMap<String, CacheItem> copies = other.copyItems();
        final List<String[]> dropped;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                // Records already here win, and added ones go to the most recent end: with
                // capacity 2, A here plus B and C from other gives A, B, C, and trim drops A.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            dropped = trim();
        }
        deleteDropped(dropped);
    }

    /**
     * Writes the records as JSON text, through a temporary file beside the target.
     */
    public void writeTo(File file) throws IOException {
        // toJson takes this map's lock, so the text is built before the file lock is taken and the
        // two are never held together.
        final byte[] data = toJson().getBytes("UTF-8");
        synchronized (FILE_LOCK) {
            final File temp = new File(file.getPath() + ".tmp");
            final FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(data);
                // The data is synced before the rename, so the target is replaced only by a file
                // whose bytes are on disk.
                out.getFD().sync();
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file.getPath());
            }
        }
    }

    /**
     * Reads a map written by writeTo; FileNotFoundException when the file does not exist.
     */
    public static AudioCacheMap readFrom(File file, int capacity) throws IOException {
        final String text;
        synchronized (FILE_LOCK) {
            // A missing file throws FileNotFoundException from here, which the loader and updater
            // treat apart from other read errors.
            final InputStream in = new FileInputStream(file);
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }
        // There is no delete callback, so files dropped by the trim below are deleted without
        // notice.
        final AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            final JSONArray array = new JSONObject(text).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                final JSONObject json = array.getJSONObject(i);
                final CacheItem item = new CacheItem();
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // reported like bad JSON, as an IOException.
                item.state = CacheItem.CacheItemState.valueOf(json.getString("state"));
                item.persistent = json.getBoolean("persistent");
                item.filePath = json.getString("filePath");
                item.size = json.getInt("size");
                item.playbackPosition = json.getInt("playbackPosition");
                // Records are put in file order, which writeTo saved from least to most recent, so
                // recency survives a round trip; a repeated key keeps its last values and
                // position.
                map.items.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Invalid cache file " + file.getPath(), e);
        }
        // A file saved with a larger capacity loses its oldest records here, and their files are
        // deleted.
        map.deleteDropped(map.trim());
        return map;
    }

    private synchronized String toJson() {
        try {
            final JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                final JSONObject json = new JSONObject();
                json.put("key", entry.getKey());
                json.put("state", item.state.name());
                json.put("persistent", item.persistent);
                json.put("filePath", item.filePath);
                json.put("size", item.size);
                json.put("playbackPosition", item.playbackPosition);
                array.put(json);
            }
            return new JSONObject().put("items", array).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each record is copied so the receiving map never shares CacheItem objects with this one.
     */
    private synchronized LinkedHashMap<String, CacheItem> copyItems() {
        final LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copies;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private boolean isNameUsedByOther(String name, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Compares only the last name component, so the same name in two directories still
            // counts as used.
            if (!entry.getKey().equals(key) && entry.getValue().filePath != null
                    && name.equals(new File(entry.getValue().filePath).getName())) {
                return true;
            }
        }
        return false;
    }

    private String pathOf(String filePath) {
        if (filePath == null || filePath.length() == 0) return "";
        final File file = new File(filePath);
        if (file.isAbsolute()) return file.getPath();
        final File dir = baseDirectory;
        return (dir != null) ? new File(dir, filePath).getAbsolutePath() : "";
    }

    /**
     * Removes the oldest records over capacity; returns their keys and file paths.
     */
    private List<String[]> trim() {
        // The caller holds the lock. Returns null when nothing is dropped; with capacity 3 and
        // four records only the least recently used one goes. Each entry is {key, absolute path or
        // ""}, and the path is resolved while the record still exists.
        List<String[]> dropped = null;
        final Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext()) {
            final Map.Entry<String, CacheItem> entry = it.next();
            if (dropped == null) dropped = new ArrayList<>();
            dropped.add(new String[] { entry.getKey(), pathOf(entry.getValue().filePath) });
            it.remove();
        }
        return dropped;
    }

    private void deleteDropped(List<String[]> dropped) {
        if (dropped == null) return;
        for (String[] record : dropped) {
            final String path = record[1];
            // Records without a file, and files already gone, are skipped and get no callback.
            if (path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    final boolean success = file.delete();
                    final DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleteResult(record[0], path, success);
                    }
                }
            }
        }
    }
}
