/*
 * Saves a registered cache map on the IntentService worker thread and reports the outcome by local
 * broadcast. Each start command first puts the service in the foreground with workNotification,
 * then queues the intent; after each save, stopForeground(true) removes the notification. ERROR is
 * the default outcome, sent when no map is registered under the name or the write fails. The
 * cancelled flag set by onDestroy turns a pending save into CANCELLED.
 */
package com.mivorio.dev230101.app214381;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService.putCacheMap under the FILENAME extra
 * to that file and broadcasts SAVED, CANCELLED or ERROR with FILENAME. Runs in the foreground
 * while it works.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id, so each service has its own foreground notification.
     */
    private static final int NOTIFICATION_ID = 0x2143812;
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the intent is queued for onHandleIntent.
        startForeground(NOTIFICATION_ID, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The foreground notification of the cache's file workers, on the "audio_cache" channel.
     */
    static Notification workNotification(Context context) {
        // Shared with AudioCacheUpdater; it is ongoing and shows no time, as it only signals that
        // file work is running.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = (intent != null) ? intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FILENAME") : null;
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.mivorio.dev230101.app214381.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            if (cancelled) {
                action = "com.mivorio.dev230101.app214381.AudioCacheSaver.broadcast.CANCELLED";
            } else try {
                // The map file lives in the app's internal files directory, whatever directory the
                // map's audio files use.
                map.writeTo(getFileStreamPath(filename));
                action = "com.mivorio.dev230101.app214381.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214381.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
