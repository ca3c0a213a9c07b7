package com.mivorio.dev230101.app214381;

/**
 * One record of the download cache: the state of a track's download or playback, whether its
 * file is kept ("cached"), the file's name or path, its size and the playback position.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheItemState state = CacheItemState.NONE;
    public boolean persistent;
    public String filePath = "";
    public int size;
    public int playbackPosition;

    public CacheItem() {
    }

    CacheItem(CacheItem other) {
        this.state = other.state;
        this.persistent = other.persistent;
        this.filePath = other.filePath;
        this.size = other.size;
        this.playbackPosition = other.playbackPosition;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
