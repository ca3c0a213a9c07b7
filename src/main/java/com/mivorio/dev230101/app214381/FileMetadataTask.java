package com.mivorio.dev230101.app214381;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file given by its path, or of a remote file given by its http(s) URL.
 */
public class FileMetadataTask extends TrackInfoTask<String, String[]> {
    private final OnFileMetadataListener listener;

    public FileMetadataTask(OnFileMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        if (tags != null)
            listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
        else
            listener.onMetadataFailed();
    }
}
