package com.mivorio.dev230101.app214381;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the background lookups behind the track info dialog. Results reach their listener
 * in onPostExecute, so never after the task was cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads a sound's title, artist, album and year (each may be null) with
     * MediaMetadataRetriever; a source that cannot be read gives onMetadataFailed.
     */
    abstract static class TagReader<Source> extends TrackInfoTask<Source, String[]> {
        private final OnFileMetadataListener listener;

        TagReader(OnFileMetadataListener listener) {
            this.listener = listener;
        }

        abstract void setSource(MediaMetadataRetriever retriever, Source source);

        /** Called when the lookup is done, whatever its outcome. */
        void close(Source source) {
        }

        @Override
        @SafeVarargs
        protected final String[] doInBackground(Source... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setSource(retriever, params[0]);
                return new String[]{
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
            } catch (RuntimeException e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                close(params[0]);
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
}
