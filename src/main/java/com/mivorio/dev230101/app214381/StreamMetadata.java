package com.mivorio.dev230101.app214381;

/**
 * What a SHOUTcast server's status page says about its stream: listener counts, status, bitrate
 * and the song now playing.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String currentSong;

    public StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /** The song now playing, "" when there is none. */
    public String getCurrentSong() {
        return currentSong;
    }

    /** The one shared instance that stands for "no metadata". */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
