/*
 * Supplies the asset-specific steps for TrackInfoTask.TagReader: pointing a MediaMetadataRetriever
 * at an AssetFileDescriptor and closing that descriptor afterwards.
 */
package com.mivorio.dev230101.app214381;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its descriptor, which it closes when done.
 */
public class AssetMetadataTask extends TrackInfoTask.TagReader<AssetFileDescriptor> {

    public AssetMetadataTask(OnFileMetadataListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        // An asset descriptor can cover a slice of a larger file, so the offset and length keep
        // the retriever inside the asset's own bytes.
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Override
    void close(AssetFileDescriptor afd) {
        try {
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
