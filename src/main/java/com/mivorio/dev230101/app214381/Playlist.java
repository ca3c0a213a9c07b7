/*
 * A track list with a current index, moved by previous() and next() according to the repeat mode.
 * A playlist is built in memory by PlaylistBuilder, or read back from disk through
 * PlaylistFile.load followed by the Playlist(PlaylistFile, Context) constructor. The
 * PlaylistFile(Playlist) constructor turns a playlist into JSON that save() writes. Callers are
 * expected to use playlists only on the main thread, which checkThread() enforces when called.
 */
package com.mivorio.dev230101.app214381;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a current index, built from the track resources by
 * PlaylistBuilder and stored as JSON by PlaylistFile.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistOrder {
        SEQUENTIAL
    }

    public enum PlaylistSource {
        MANUAL
    }

    /**
     * MANUAL is a user's next or previous; TRACK_ENDED is the player finishing a track.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    public String id;
    public String title;
    public String folder;
    public PlaylistSource source;
    public PlaylistOrder order;
    public List<Integer> shuffleMap;
    public RepeatMode repeatMode;
    /**
     * -1 means no current track; getCurrentItem() then returns null.
     */
    public int currentIndex = -1;
    public List<AudioItem> items = new ArrayList<>();
    public String ownerClassName;
    public String settings;
    public String options;
    public String metadata;
    public String extras;
    public int playbackPosition;

    /**
     * Used only by PlaylistBuilder.build().
     */
    private Playlist() {
    }

    /**
     * Builds the playlist that the file holds; fields the file lacks keep their defaults.
     */
    public Playlist(PlaylistFile file, Context context) {
        // A file that was never loaded or built gives an empty object, so every field keeps its
        // default.
        JSONObject json = file.playlistJson != null ? file.playlistJson : new JSONObject();
        // An absent key gives null. PlaylistFile(Playlist) drops null fields, because org.json's
        // put with a null value removes the key, so nulls survive a round trip.
        id = json.optString("id", null);
        title = json.optString("title", null);
        folder = json.optString("folder", null);
        ownerClassName = json.optString("ownerClassName", null);
        // Enum valueOf throws IllegalArgumentException for a name that is not a constant, and that
        // exception leaves this constructor.
        source = json.has("source") ? PlaylistSource.valueOf(json.optString("source")) : null;
        order = json.has("order") ? PlaylistOrder.valueOf(json.optString("order")) : null;
        repeatMode = json.has("repeatMode") ? RepeatMode.valueOf(json.optString("repeatMode")) : null;
        currentIndex = json.optInt("currentIndex", -1);
        playbackPosition = json.optInt("playbackPosition", 0);
        settings = json.optString("settings", null);
        options = json.optString("options", null);
        metadata = json.optString("metadata", null);
        extras = json.optString("extras", null);
        JSONArray shuffle = json.optJSONArray("shuffleMap");
        if (shuffle != null) {
            shuffleMap = new ArrayList<>();
            for (int i = 0; i < shuffle.length(); i++) {
                // optInt gives 0 for an entry that is not a number.
                shuffleMap.add(shuffle.optInt(i));
            }
        }
        JSONArray tracks = json.optJSONArray("items");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject t = tracks.optJSONObject(i);
            // Entries that are not objects are skipped, so track positions here can differ from
            // positions in the file's array.
            if (t != null) {
                // A track without a trackType is read as FILE.
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null),
                        AudioItem.TrackType.valueOf(t.optString("trackType", AudioItem.TrackType.FILE.name())));
                item.album = t.optString("album", null);
                item.artist = t.optString("artist", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
        }
        // Runs after items are loaded because the check depends on the count; for example index 5
        // with 3 tracks becomes -1.
        if (!isValidIndex(currentIndex)) {
            currentIndex = -1;
        }
    }

    /**
     * Playlists are shared with the bound service and the list, so they are only touched on the
     * main thread.
     */
    public static void checkThread() {
        // Compares the calling thread's looper with the main one and throws on any other thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio20771_playlist_expandable);
    }

    public int getCount() {
        // A null list counts as empty, so index checks treat it as having no valid index.
        return items != null ? items.size() : 0;
    }

    /**
     * The same playlist, possibly another instance of it: same id and same owner.
     */
    public boolean matches(Playlist other) {
        // The comparison is null-safe, so two playlists with null ids and null owners match.
        return other != null && EqualsHelper.areEqual(id, other.id)
                && EqualsHelper.areEqual(ownerClassName, other.ownerClassName);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getCount();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves back one track. At the first track only ALL_TRACKS wraps to the last; otherwise the
     * index stays and false is returned.
     */
    public boolean previous() {
        if (getCount() == 0) {
            return false;
        }
        if (currentIndex > 0) {
            // The min clamps an index beyond the end: with 5 tracks and index 7 the result is 4,
            // not 6.
            currentIndex = Math.min(currentIndex - 1, getCount() - 1);
        } else if (currentIndex < 0) {
            // With no current track, previous() starts at the first track.
            currentIndex = 0;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = getCount() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * A track that ended with ONE_TRACK stays current. Otherwise the index moves on one; past the
     * last track only ALL_TRACKS wraps to the first, else the index stays and false is returned.
     */
    public boolean next(AdvanceReason reason) {
        if (getCount() == 0) {
            return false;
        }
        // Repeat-one holds only for a track that ended with a valid index; a manual next still
        // moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this goes to 0. With 3 tracks at index 2 the next index would be 3, so it wraps
        // to 0 under ALL_TRACKS or fails otherwise.
        if (currentIndex + 1 < getCount()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Collects the tracks of a playlist. A name "Folder/playlist_0" is the playlist's id, and its
     * asset folder is "Folder".
     */
    public static class PlaylistBuilder {

        public enum TrackLocation {
            ASSET
        }

        public enum BuilderSourceType {
            RESOURCE_IDS,
            STRING_ARRAYS
        }

        public String name;
        public TrackLocation trackLocation = TrackLocation.ASSET;
        public PlaylistSource source;
        public PlaylistOrder order;
        public RepeatMode repeatMode;
        public String ownerClassName;
        public String settings;
        public String options;
        public String metadata;
        public String extras;
        public volatile BuilderSourceType sourceType;

        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            // Only an Activity supplies a title; any other context leaves the title null.
            this.title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null;
        }

        public PlaylistBuilder(String id, String title) {
            this.name = id;
            this.title = title;
        }

        /**
         * The arrays are parallel, one entry per track; a missing title, description or type is
         * left empty. Stops early once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            sourceType = BuilderSourceType.STRING_ARRAYS;
            // cancelled is volatile and checked before each track, so a cancel from another thread
            // stops the loop. Tracks added before the cancel stay in the builder.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i],
                        titles != null && i < titles.length ? titles[i] : null,
                        descriptions != null && i < descriptions.length ? descriptions[i] : null,
                        types != null && i < types.length ? AudioItem.TrackType.valueOf(types[i]) : null));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.title = title;
            // For "Folder/playlist_0" the folder is "Folder". A name with no slash, or only a
            // leading one such as "/x", gets no folder.
            if (trackLocation == TrackLocation.ASSET && name != null && name.lastIndexOf('/') > 0) {
                playlist.folder = name.substring(0, name.lastIndexOf('/'));
            }
            playlist.source = source;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.settings = settings;
            playlist.options = options;
            playlist.metadata = metadata;
            playlist.extras = extras;
            // Copies the list, so tracks added to the builder afterwards do not change the built
            // playlist.
            playlist.items = new ArrayList<>(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * A playlist stored as JSON in the app's files folder:
     * {"timestamp": ms, "playlist": {"id", "title", "folder", ..., "items": [{"uri", "title", ...}]}}.
     * A file without a timestamp counts from its last change.
     */
    public static class PlaylistFile {

        /**
         * COMPLETE is the state a finished load or save leaves.
         */
        public enum FileState {
            LOADING,
            SAVING,
            COMPLETE,
            CANCELLED
        }

        public volatile FileState state;
        public long timestamp;
        /**
         * Null until load() succeeds or the PlaylistFile(Playlist) constructor fills it;
         * Playlist(PlaylistFile, Context) reads it.
         */
        JSONObject playlistJson;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("source", playlist.source != null ? playlist.source.name() : null);
                json.put("order", playlist.order != null ? playlist.order.name() : null);
                json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
                json.put("currentIndex", playlist.currentIndex);
                json.put("playbackPosition", playlist.playbackPosition);
                json.put("settings", playlist.settings);
                json.put("options", playlist.options);
                json.put("metadata", playlist.metadata);
                json.put("extras", playlist.extras);
                if (playlist.shuffleMap != null) {
                    json.put("shuffleMap", new JSONArray(playlist.shuffleMap));
                }
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.getCount(); i++) {
                    AudioItem item = playlist.items.get(i);
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("album", item.album);
                    t.put("artist", item.artist);
                    t.put("year", item.year);
                    // Stored by name so that Playlist(PlaylistFile, Context) can read it back with
                    // valueOf.
                    t.put("trackType", item.trackType.name());
                    tracks.put(t);
                }
                json.put("items", tracks);
                playlistJson = json;
            } catch (JSONException e) {
                // Wrapped in an unchecked exception, so this constructor declares no checked
                // exception.
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            // getFileStreamPath resolves the name inside the app's private files folder.
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getAbsolutePath());
            }
            String text;
            try (InputStream in = new FileInputStream(file)) {
                text = new String(readAll(in), StandardCharsets.UTF_8);
            }
            // A cancel that arrives during the read returns here with state CANCELLED and
            // playlistJson unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject root = new JSONObject(text);
                playlistJson = root.getJSONObject("playlist");
                // A file without a timestamp uses the file's last-modified time.
                timestamp = root.optLong("timestamp", file.lastModified());
            } catch (JSONException e) {
                // Bad JSON or a missing "playlist" object becomes an IOException, and state stays
                // LOADING.
                throw new IOException("Not a playlist file: " + filename, e);
            }
            state = FileState.COMPLETE;
        }

        public void save(Context context, String filename) throws IOException {
            state = FileState.SAVING;
            // The timestamp is set before the cancel check, so even a cancelled save updates it.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                // Pretty-printed with an indent of 2 spaces.
                text = new JSONObject().put("timestamp", timestamp).put("playlist", playlistJson).toString(2);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // A cancel before writing leaves the existing file untouched.
            if (isCancelled()) {
                return;
            }
            // FileOutputStream truncates any existing file first. If the write fails, the file may
            // be left partly written and state stays SAVING.
            try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            state = FileState.COMPLETE;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until the stream reports its end and returns every byte collected.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }
}
