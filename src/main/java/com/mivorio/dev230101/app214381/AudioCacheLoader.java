/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time, and answers
 * each non-null request with a local broadcast. The file is read with
 * AudioCacheService.defaultCapacity(), so a file holding more records loses its oldest ones on
 * load. The map is registered only when onDestroy has not set the cancelled flag in the meantime.
 * MERGE_AND_DELETE is not used here; it is only echoed back so the receiver knows what to do with
 * the loaded map.
 */
package com.mivorio.dev230101.app214381;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map stored in the file named by the FILENAME extra, registers it with
 * AudioCacheService.putCacheMap under that name and broadcasts LOADED, or FILE_NOT_FOUND,
 * CANCELLED or ERROR. Every broadcast carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214381.extra.MERGE_AND_DELETE", false);
        // A missing or empty name reports ERROR, and the broadcast carries that same missing or
        // empty name.
        if (filename == null || filename.length() == 0) {
            broadcast("com.mivorio.dev230101.app214381.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
            return;
        }
        try {
            final AudioCacheMap map = AudioCacheMap.readFrom(getFileStreamPath(filename), AudioCacheService.defaultCapacity());
            // Checked after the read, so a map finished while the service was being destroyed is
            // reported but never registered.
            if (cancelled) {
                broadcast("com.mivorio.dev230101.app214381.AudioCacheLoader.broadcast.CANCELLED", filename, mergeAndDelete);
            } else {
                AudioCacheService.putCacheMap(filename, map);
                broadcast("com.mivorio.dev230101.app214381.AudioCacheLoader.broadcast.LOADED", filename, mergeAndDelete);
            }
        } catch (FileNotFoundException e) {
            broadcast("com.mivorio.dev230101.app214381.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, mergeAndDelete);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev230101.app214381.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
        }
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214381.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev230101.app214381.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
