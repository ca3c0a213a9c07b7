package com.mivorio.dev230101.app214381;

/**
 * Receives the result of a {@link UrlMetadataTask} on the main thread.
 */
public interface OnStreamMetadataListener {
    void onMetadataLoaded(StreamMetadata metadata);

    void onMetadataFailed(String url);
}
