/*
 * Records a finished download in a saved cache map on the IntentService worker thread. It prefers
 * the map registered with AudioCacheService so the live map sees the change, falls back to reading
 * the file, and starts a new map when the file does not exist. The three setters run before
 * writeTo. Each SET_DOWNLOADED request is answered by a broadcast that starts as a copy of the
 * request's extras.
 */
package com.mivorio.dev230101.app214381;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks the record KEY as cached and DOWNLOADED with its file PATH in the cache
 * file named by AUDIO_CACHE_FILENAME (the map registered under that name, else the file's own
 * map, else a new one), writes that file and broadcasts SAVED, CANCELLED or ERROR carrying the
 * request's extras. Runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0x2143813;
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        if ("com.mivorio.dev230101.app214381.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            final String filename = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.KEY");
            final String path = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.PATH");
            String action = "com.mivorio.dev230101.app214381.AudioCacheUpdater.broadcast.ERROR";
            // A missing or empty file name or key skips the work but still broadcasts ERROR.
            if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
                final File file = getFileStreamPath(filename);
                try {
                    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                    if (map == null) {
                        try {
                            // An unreadable or invalid file raises IOException, reported as ERROR;
                            // only a missing file starts a new map.
                            map = AudioCacheMap.readFrom(file, AudioCacheService.defaultCapacity());
                        } catch (FileNotFoundException e) {
                            map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                        }
                    }
                    if (cancelled) {
                        action = "com.mivorio.dev230101.app214381.AudioCacheUpdater.broadcast.CANCELLED";
                    } else {
                        // The status is set last, so a status listener on a registered map hears
                        // DOWNLOADED after the file name and cached flag are in place; a null path
                        // is stored as "".
                        map.setFileName(key, path);
                        map.setCached(key, true);
                        map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
                        map.writeTo(file);
                        action = "com.mivorio.dev230101.app214381.AudioCacheUpdater.broadcast.SAVED";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            final Intent broadcast = new Intent();
            // Copying the extras first means receivers get KEY, PATH and AUDIO_CACHE_FILENAME back
            // along with the outcome.
            broadcast.putExtras(intent);
            broadcast.setAction(action);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        // Reached for other actions too, which send no broadcast.
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
