package com.mivorio.dev230101.app214381;

/**
 * Receives the tags read by an {@link AssetMetadataTask} or a {@link FileMetadataTask} on the
 * main thread. Any tag may be null.
 */
public interface OnFileMetadataListener {
    void onMetadataLoaded(String title, String artist, String album, String year);

    void onMetadataFailed();
}
