package com.mivorio.dev230101.app214381;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Plays the tracks of a playlist with MediaPlayer. Bound through LocalBinder and driven by the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT start intents; reports what it does through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    // live instances, touched on the main thread only
    private static final List<WeakReference<AudioService>> instances = new ArrayList<>();

    public int playerType;

    private Playlist playlist;
    private boolean autoStart;
    private MediaPlayer player;
    private volatile State state = State.STOPPED;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    // the position saved for positionItem, mirrored in playlist.playbackPosition
    private int playbackPosition;
    private AudioItem positionItem;
    // a play request waiting for the playlist with this id
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private String pendingTitle;

    /**
     * Called on the playlist manager's thread with a playlist it has just loaded. A service
     * waiting for that playlist takes it and plays the requested track.
     */
    public static void playlistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    // called on the playlist manager's thread; handled as playlistLoaded
    public static void playlistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    private static void deliverPlaylist(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : prune(null)) {
                    service.onPlaylistReady(playlist);
                }
            }
        });
    }

    // drops cleared references and the given service from instances; returns the live ones
    private static List<AudioService> prune(AudioService gone) {
        List<AudioService> live = new ArrayList<>();
        for (Iterator<WeakReference<AudioService>> it = instances.iterator(); it.hasNext(); ) {
            AudioService service = it.next().get();
            if (service == null || service == gone) {
                it.remove();
            } else {
                live.add(service);
            }
        }
        return live;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instances.add(new WeakReference<>(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            move(false);
        } else if (getNextAction().equals(action)) {
            move(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        prune(this);
        super.onDestroy();
    }

    protected String getActionPrefix() {
        return "com.mivorio.dev230101.app214381.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // with auto-start set, a stopped service starts playing the new playlist's current track
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoStart && playlist != null && isStopped()) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    // the position in the loaded track in ms, -1 when no track is loaded
    public int getCurrentPosition() {
        if (player == null) {
            return -1;
        }
        return state == State.PLAYING || state == State.PAUSED ? player.getCurrentPosition()
                : playbackPosition;
    }

    // the loaded track's length in ms, -1 until it is prepared
    public int getDuration() {
        return player != null && (state == State.PLAYING || state == State.PAUSED) ? player.getDuration() : -1;
    }

    // where the current track was last paused or stopped, in ms
    public int getPlaybackPosition() {
        return playbackPosition;
    }

    public void clearCurrentPosition() {
        setPosition(0);
        if (player != null && (state == State.PLAYING || state == State.PAUSED)) {
            player.seekTo(0);
        }
        sendPosition(0);
    }

    // true while a track is playing or being prepared to play
    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isPlayingOrPaused() {
        return state != State.STOPPED;
    }

    // true while the loaded track plays from its remote URL rather than from the download cache
    public boolean isStreaming() {
        return streaming && state != State.STOPPED;
    }

    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item != null) {
            return item.title;
        }
        return pendingTitle != null ? pendingTitle : getString(R.string.no_track);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode
                : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null && playlist.order != null ? playlist.order
                : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * A PLAYLIST_ID other than the one of the service's playlist defers the play until that
     * playlist arrives through playlistLoaded; PLAYLIST_LOAD_INTENT is sent to load it.
     */
    private void handlePlay(Intent intent) {
        playerType = intent.getIntExtra("com.mivorio.dev230101.app214381.extra.PLAYER_TYPE", playerType);
        int index = intent.getIntExtra("com.mivorio.dev230101.app214381.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.TITLE");
            broadcast("com.mivorio.dev230101.app214381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            PendingIntent loadIntent = intent.getParcelableExtra(
                    "com.mivorio.dev230101.app214381.extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException ignored) { }
            return;
        }
        clearPending();
        play(index);
    }

    private void onPlaylistReady(Playlist loaded) {
        // the unexpanded playlist has no tracks yet; keep waiting for one that has
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id) && loaded.getCount() > 0) {
            int index = pendingIndex;
            clearPending();
            playlist = loaded;
            play(index);
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingIndex = -1;
        pendingTitle = null;
    }

    /**
     * Plays the track at index, or the current track (track 0 when there is none) for an invalid
     * index. A paused track is resumed; a track already playing goes on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (player != null && AudioItem.isSameTrack(item, currentItem)) {
            if (state == State.PAUSED) {
                player.start();
                setState(State.PLAYING);
                sendPosition(player.getCurrentPosition());
            }
            return;
        }
        releasePlayer();
        open(item);
    }

    /**
     * Asset items come from "folder/uri" in the assets, remote items from the download cache when
     * it holds their file and from their URL otherwise, and anything else from its path.
     */
    private void open(AudioItem item) {
        int start = AudioItem.isSameTrack(item, positionItem) ? playbackPosition : 0;
        positionItem = item;
        setPosition(start);
        setCurrentItem(item);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                String cached = item.isRemote() ? getCachedPath(item.uri) : null;
                streaming = item.isRemote() && cached == null;
                player.setDataSource(cached != null ? cached : item.uri);
            }
            setState(State.PREPARING);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(item);
        }
    }

    private String getCachedPath(String uri) {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (map != null && map.isCached(uri)) {
            String path = map.getPath(uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playbackPosition > 0 && !currentItem.trackType.isLiveStream()) {
            mp.seekTo(playbackPosition);
        }
        mp.start();
        setState(State.PLAYING);
        sendPosition(playbackPosition);
    }

    /**
     * The repeat mode decides what follows: the same track again, the next one (the first after
     * the last with ALL_TRACKS), or nothing after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        releasePlayer();
        setPosition(0);
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            setCurrentItem(null);
            setState(State.STOPPED);
            sendPosition(0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem);
        }
        return true;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setCurrentItem(null);
        setState(State.STOPPED);
        String name = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        Intent intent = new Intent("com.mivorio.dev230101.app214381.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214381.extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, name));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void pause() {
        if (state == State.PLAYING && player != null) {
            player.pause();
            setPosition(player.getCurrentPosition());
            setState(State.PAUSED);
            sendPosition(playbackPosition);
        }
    }

    private void stop() {
        clearPending();
        releasePlayer();
        setCurrentItem(null);
        setState(State.STOPPED);
        sendPosition(playbackPosition);
    }

    // the track moved to plays; the screen ignores TRACK_CHANGED, so a stopped service that only
    // moved its index would leave the list marking the old track
    private void move(boolean forward) {
        if (playlist != null && (forward ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous())) {
            play(playlist.getCurrentIndex());
        }
    }

    // saves the position of a started track before letting the player go
    private void releasePlayer() {
        if (player != null) {
            if (state == State.PLAYING || state == State.PAUSED) {
                setPosition(player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
        streaming = false;
    }

    private void setPosition(int position) {
        playbackPosition = position;
        if (playlist != null) {
            playlist.playbackPosition = position;
        }
    }

    private void setCurrentItem(AudioItem item) {
        if (item != currentItem) {
            currentItem = item;
            if (item != null) {
                broadcast("com.mivorio.dev230101.app214381.broadcast.TRACK_CHANGED");
            }
            broadcast("com.mivorio.dev230101.app214381.broadcast.NOW_PLAYING_TEXT_CHANGED");
        }
    }

    private void setState(State newState) {
        if (newState != state) {
            state = newState;
            Intent intent = new Intent("com.mivorio.dev230101.app214381.broadcast.STATE_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev230101.app214381.extra.STATE", newState.name());
            intent.putExtra("com.mivorio.dev230101.app214381.extra.PLAYER_TYPE", playerType);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private void sendPosition(int position) {
        Intent intent = new Intent("com.mivorio.dev230101.app214381.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214381.extra.SEEK_POSITION", position);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
