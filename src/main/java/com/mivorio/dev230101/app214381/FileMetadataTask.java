package com.mivorio.dev230101.app214381;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file given by its path, or of a remote file given by its http(s) URL.
 */
public class FileMetadataTask extends TrackInfoTask.TagReader<String> {

    public FileMetadataTask(OnFileMetadataListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        if (uri.startsWith("http://") || uri.startsWith("https://"))
            retriever.setDataSource(uri, new HashMap<String, String>());
        else
            retriever.setDataSource(uri);
    }
}
