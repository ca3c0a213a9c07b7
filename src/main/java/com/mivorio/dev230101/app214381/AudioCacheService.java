/*
 * Keeps the in-memory audio cache map for the current cache file and drives its downloads, loads
 * and saves through helper services, talking to them only through local broadcasts. download()
 * sends work to FileDownloader and raises the activeDownloads counter while the service is in the
 * foreground. FileDownloaderReceiver and AudioCacheUpdaterReceiver update item states and the
 * pending set, and each finished download calls finishDownload(), which saves and leaves the
 * foreground once the counter reaches zero. Loads and saves go to AudioCacheLoader and
 * AudioCacheSaver by file name. The maps themselves are shared through the static cacheMaps
 * registry, and savingFilename and loadingFilename keep one run per name in flight. onCreate must
 * run first, because it creates broadcastManager and registers the receivers.
 */
package com.mivorio.dev230101.app214381;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {

    /**
     * Optional outside listener; statusCallback forwards each status change to it after
     * broadcasting STATUS_CHANGE, and skips it while it is null.
     */
    private StatusListener statusListener;

    // Receives broadcasts from AudioCacheUpdater service
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater results for downloads that were stamped with a cache file
         * other than the current one (see startUpdater). The KEY extra holds the download URL, so
         * it matches the keys in pendingDownloads.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app214381.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.PATH");
                    // The autoplay intent is fired before the bookkeeping, so playback can start
                    // even when the key is no longer pending.
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app214381.extra.AUTOPLAY", false)) {
                        PendingIntent itPlay = intent.getParcelableExtra("com.mivorio.dev230101.app214381.extra.AUTOPLAY_INTENT");
                        if (itPlay != null) try {
                            itPlay.send();
                        } catch (PendingIntent.CanceledException ignored) { }
                    }
                    // Only a key still in pendingDownloads lowers activeDownloads. A download
                    // whose DOWNLOADED broadcast already removed it is therefore not counted
                    // twice, but listeners still get the DOWNLOADED broadcast.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else broadcastDownloaded(key, path);
                }
            } else if ("com.mivorio.dev230101.app214381.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error from the updater only settle the counter for a still-pending
                // key; unlike SAVED, no broadcast is sent out.
                final String key = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            } else if ("com.mivorio.dev230101.app214381.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }

            }
        }
    }

    /**
     * Raised once per download that download() starts, and lowered by
     * finishDownload(). Zero means the service may leave the foreground.
     */
    private int activeDownloads;
    /**
     * Records in the private "AudioCacheService" preferences that a cache file was not found,
     * under the key "notfound_" plus the name, which isNotFound reads back. A null or empty name
     * writes nothing. apply() stores the value without waiting for the disk write.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Each call adds one to activeDownloads, which finishDownload takes back. The notification id
     * is the same one that PROGRESS updates use with notificationManager.notify, so progress
     * replaces this foreground notification and does not add a second one.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * Asks AudioCacheUpdater to record a finished download in another cache file. Nothing happens
     * unless the cache file name, URL and path are all non-empty.
     */
    private void startUpdater(final String filename, final String url, final String filepath, final Intent intent) {
        if (filename != null && !filename.isEmpty() &&
                url != null && !url.isEmpty() &&
                filepath != null && !filepath.isEmpty()) {
            final Intent intAcu = new Intent("com.mivorio.dev230101.app214381.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            // All extras of the triggering broadcast, including AUTOPLAY and AUTOPLAY_INTENT, are
            // copied first. The three puts below then overwrite the file name, KEY and PATH with
            // the values checked above.
            if (intent != null) {
                final Bundle bundle = intent.getExtras();
                intAcu.putExtras(bundle);
            }
            intAcu.putExtra("com.mivorio.dev230101.app214381.extra.AUDIO_CACHE_FILENAME", filename);
            intAcu.putExtra("com.mivorio.dev230101.app214381.extra.KEY", url);
            intAcu.putExtra("com.mivorio.dev230101.app214381.extra.PATH", filepath);
            ContextCompat.startForegroundService(this, intAcu);
        }
    }

    /**
     * Publishes a map in the static registry under its cache file name, creating the registry the
     * first time. A null map removes the entry, and a null or empty name is ignored. startSaving
     * relies on this, because it hands AudioCacheSaver only the file name.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Starts AudioCacheSaver for one cache file. A repeat request for the name already in
     * savingFilename is dropped until the saver receiver clears it on SAVED, CANCELLED or ERROR. A
     * null name or null map starts nothing.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intSave = new Intent(this, AudioCacheSaver.class);
                    // The map is registered before the saver starts, so the entry already exists
                    // when the saver looks up this name.
                    putCacheMap(filename, map);
                    intSave.putExtra("com.mivorio.dev230101.app214381.extra.FILENAME", filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, intSave);
                }
            }
        }
    }

    /**
     * Handles a load run with MERGE_AND_DELETE. The map loaded from another file absorbs the
     * current entries and becomes the current map, and that other file is then deleted and
     * forgotten. Returns true only when a registered map was found for a name different from
     * currentFilename.
     */
    private boolean mergeAndDelete(String filename) {
        AudioCacheMap loadedMap;
        boolean retval = false;
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.currentFilename)) {
                loadedMap = getCacheMap(filename);
                if (loadedMap != null) {
                    // The loaded map is re-pointed at this service's callbacks, so its status and
                    // delete events reach this service once it becomes current.
                    loadedMap.deleteCallback = deleteCallback;
                    loadedMap.statusCallback = statusCallback;
                    // The identity check keeps a map from being merged into itself when the loaded
                    // map already is the current one.
                    if (loadedMap != this.cacheMap) {
                        if (this.cacheMap != null) {
                            loadedMap.mergeFrom(this.cacheMap);
                        }
                    }
                    this.cacheMap = loadedMap;
                    // The merged map replaces the current file's registry entry, so the next save
                    // of currentFilename writes the combined contents.
                    putCacheMap(currentFilename, this.cacheMap);
                    // getFileStreamPath resolves the name in the app's private files directory.
                    // The delete runs as an async task, and its result is ignored.
                    final File file = getFileStreamPath(filename);
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                        final FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onFinished(boolean success) {
                                // result is ignored
                            }
                        };
                        final FileDeleteTask task = new FileDeleteTask(callback);
                        task.execute(path);
                    }
                    // Records the merged file as not found and drops its registry entry, so only
                    // currentFilename now refers to the merged map.
                    markNotFound(this, filename);
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                    retval = true;
                }
            }
        }
        return retval;
    }

    /**
     * Capacity given to every AudioCacheMap this service creates, both in the field initializer
     * and in onCreate and switchCache.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Wall-clock time of the last SAVED report from AudioCacheSaver for the file in
     * savingFilename.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time of the last status change or load. hasUnsavedChanges compares it with
     * lastSaveTime; both start at 0, so a new service has nothing to save.
     */
    private long lastChangeTime;

    /**
     * Returns the part after the last '/', or after the last '\' only when there is no '/'. For
     * example, "/data/c/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives "b.mp3", "b.mp3" stays "b.mp3",
     * "dir/" gives "", and null gives "".
     */
    private static String fileNameOf(String filepath) {
        String retval;
        if (filepath == null) {
            retval = "";
        } else {
            int pfile = filepath.lastIndexOf('/');
            if (pfile < 0) pfile = filepath.lastIndexOf('\\');
            if (pfile >= 0) {
                pfile++;
                retval = filepath.substring(pfile);
            } else retval = filepath;
        }
        return retval;
    }

    /**
     * Static, so maps registered here outlive any one service instance within the process. It
     * stays null until the first putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Keys of downloads started by download() or reported as DOWNLOADING. It is set to null when
     * it becomes empty, so every reader checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file whose map is in cacheMap. Downloads are stamped with it, and the
     * receivers use it to tell this cache's downloads from those of another file.
     */
    String currentFilename = "";

    /**
     * Every outgoing broadcast goes through LocalBroadcastManager, so only receivers in this
     * process see it. Because CATEGORY_DEFAULT is added, a listener's filter must also list that
     * category to match.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214381.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214381.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214381.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214381.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev230101.app214381.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214381.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214381.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev230101.app214381.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with no ERROR_MESSAGE extra, used when a loader, saver or downloader failure
     * has no text to pass on.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214381.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214381.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Places the message under ERROR_MESSAGE and the key under FILE. The downloader error relay
     * below instead carries its message in FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214381.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214381.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev230101.app214381.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214381.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214381.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Cache file that AudioCacheLoader is loading now. startLoading ignores the same name while it
     * is set, and the loader receiver clears it when the load ends.
     */
    private String loadingFilename;

    /**
     * Cache file to load once the running save ends. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and startLoading clears it once that name is loaded.
     */
    private String queuedFilename = "";

    /**
     * Starts AudioCacheLoader with a plain startService, whereas saves and updates use
     * startForegroundService. A null or empty name, or the name already loading, starts nothing.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intLoad = new Intent(this, AudioCacheLoader.class);
                intLoad.putExtra("com.mivorio.dev230101.app214381.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intLoad);
                if (filename.equals(queuedFilename)) queuedFilename = "";
            }
        }
    }

    /**
     * Sent by download() when the cached file for a key already exists on disk, in place of
     * starting a download.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214381.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214381.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev230101.app214381.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    // This StatusListener allows the AudioCacheService to know when to save the cache.

    private StatusListener statusCallback = new StatusListener() {
        // Every item status change stamps lastChangeTime, so the next saveCurrent, whether from
        // finishDownload or onDestroy, writes the map. The status goes out by its enum name.
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemState status) {
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev230101.app214381.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev230101.app214381.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev230101.app214381.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Strict comparison: a save at 1000 ms and a change at 1500 ms gives true, while a change in
     * the same millisecond as the save gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    // This DeleteCallback allows the AudioCacheService to know when a file has been deleted

    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        // Called by the current AudioCacheMap with its own delete results. A failure is reported
        // with a localized message built from the path.
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                String errmsg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, errmsg);
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteCallback is already set here.
     * statusCallback is attached later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);

    /**
     * Saves under currentFilename only when something changed after the last completed save.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, this.cacheMap);
        }
    }

    /**
     * Always writes the current map, even under a name other than currentFilename. startSaving
     * still drops null or empty names and a name already being saved.
     */
    final void saveCache(String filename) {
        startSaving(filename, this.cacheMap);
    }

    /**
     * Built once on first use and then reused. Later setContentText and setProgress calls change
     * this shared builder, so a progress bar set earlier stays on the next build unless it is set
     * again. The "audio_cache" channel is created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Clears the set back to null when its last key goes, which keeps isPending's null check the
     * only test needed.
     */
    private void removePending(String key) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(key);
            if (this.pendingDownloads.isEmpty()) this.pendingDownloads = null;
        }
    }

    /**
     * Reads the static field once into a local. Returns null for a null or empty name or an
     * unregistered name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap retval = null;
        if (filename != null && filename.length() > 0) {
            final Map<String, AudioCacheMap> maps = cacheMaps;
            if (maps != null) retval = maps.get(filename);
        }
        return retval;
    }

    /**
     * With no registered map, a new empty map is registered and made current at once, and a load
     * is started. When the loader later reports LOADED for this same name, switchCache runs again
     * with merging on, and if the registry then holds a different map, the current entries are
     * merged into it before it is adopted.
     */
    final void switchCache(String filename, boolean mergeCache) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            this.cacheMap = new AudioCacheMap(defaultCapacity(), this.deleteCallback);
            this.cacheMap.statusCallback = this.statusCallback;
            putCacheMap(filename, this.cacheMap);
            startLoading(filename);
        } else {
            map.deleteCallback = this.deleteCallback;
            map.statusCallback = this.statusCallback;
            if (mergeCache && this.cacheMap != null) {
                if (map != this.cacheMap) {
                    map.mergeFrom(this.cacheMap);
                }
            }
            this.cacheMap = map;
        }
        // currentFilename is updated in both branches, even when the map was only just requested
        // from the loader.
        this.currentFilename = filename;
    }

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;


    private void broadcastDownloading(String key, String destination) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214381.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214381.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev230101.app214381.extra.TO_PATH", destination);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Safe to call with a null key or while no downloads are pending; both return false.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * ArraySet keeps one entry per key, so a single removePending clears a key even if DOWNLOADING
     * arrived after download() had already added it.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Cache file that AudioCacheSaver is saving now. It is cleared by the saver receiver and by
     * onCreate and onDestroy.
     */
    private String savingFilename;

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results from FileDownloader. A result counts as current when it carries this cache's
            // file name. Results for other files are only applied to the current map when that map
            // already has the key.
            final String action = intent.getAction();
            final String cachename = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.AUDIO_CACHE_FILENAME"); // this is the cache filename
            boolean current = (cachename != null && cachename.equals(currentFilename));
            // Marks the item DOWNLOADING and makes the key pending, so a download started
            // elsewhere but reported here still gets its finishDownload call later.
            if ("com.mivorio.dev230101.app214381.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || cacheMap.hasItem(key))) {
                    final String destination = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.CacheItemState.DOWNLOADING);
                    addPending(key);
                    broadcastDownloading(key, destination);
                }
            }
            if ("com.mivorio.dev230101.app214381.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.hasItem(key)) {
                        final String destination = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.TO_PATH");
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev230101.app214381.extra.AUTOPLAY", false)) {
                            PendingIntent itPlay = intent.getParcelableExtra("com.mivorio.dev230101.app214381.extra.AUTOPLAY_INTENT");
                            if (itPlay != null) try {
                                itPlay.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                        }
                        // The decision to decrement is taken before removePending, because the
                        // removal would make isPending false.
                        boolean decrement = (current || isPending(key));
                        removePending(key);
                        broadcastDownloaded(key, destination);
                        if (decrement) finishDownload();
                    }
                    // A download stamped with another cache file is handed to AudioCacheUpdater so
                    // that file's record is updated too. This also happens when the current map
                    // has the same key and was updated just above.
                    if (!current) {
                        final String destination = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.TO_PATH");
                        startUpdater(cachename, key, destination, intent);
                    }
                }
            } else if ("com.mivorio.dev230101.app214381.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.hasItem(key)) {
                        // Byte counts are cast to int for the progress bar, which keeps values
                        // below 2^31 exact; a missing TOTAL_BYTES gives a maximum of 0.
                        final long progress = intent.getLongExtra("com.mivorio.dev230101.app214381.extra.PROGRESS_BYTES", 0L);
                        final long capacity = intent.getLongExtra("com.mivorio.dev230101.app214381.extra.TOTAL_BYTES", 0L);
                        final String destination = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.TO_PATH");
                        String filename = (destination != null) ? fileNameOf(destination) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) capacity, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so it updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev230101.app214381.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.hasItem(key)) {
                        // A cancel lowers the counter only for a current-cache or still-pending
                        // key, matching the rule in DOWNLOADED.
                        cacheMap.setStatus(key, CacheItem.CacheItemState.CANCELLED);
                        if (current || isPending(key)) {
                            removePending(key);
                            finishDownload();
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app214381.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheItemState.ERROR);
                        final String message = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // the message is sent in the FILE extra
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev230101.app214381.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev230101.app214381.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else broadcastError();
                        // Same counter rule as DOWNLOADED and CANCELLED: only a current-cache or
                        // still-pending key calls finishDownload.
                        if (current || isPending(key)) {
                            removePending(key);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Each outcome is applied only when it names the file in savingFilename. Clearing
         * savingFilename lets a new save of that name start, and any queued load begins right
         * after.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app214381.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // The save time is taken when SAVED arrives, so a change made while the saver
                    // was running and stamped before this moment counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev230101.app214381.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev230101.app214381.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app214381.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app214381.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app214381.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app214381.extra.MERGE_AND_DELETE", false)) {
                        // merged and deleted, don't set current or do any of that
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // switchCache with merging on adopts the registered map and folds in
                        // entries added while the load ran.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app214381.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancel is reported only for the name that is loading now.
                final String filename = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev230101.app214381.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FILENAME");
                // For a merge load, a missing file is just recorded as not found, with no error
                // broadcast. For a normal load, an error is sent if it is the name that is
                // loading.
                if (intent.getBooleanExtra("com.mivorio.dev230101.app214381.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev230101.app214381.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FILENAME");
                // Loader errors during a merge load are ignored; only a failed normal load of the
                // loading name is reported.
                if (!intent.getBooleanExtra("com.mivorio.dev230101.app214381.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * The receivers are non-null only while registered; the null checks in onCreate and onDestroy
     * keep each registration single.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Created in onCreate; every broadcast helper needs it, so none may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Reads the flag written by markNotFound. The file name must not be null, because length() is
     * called on it; an empty name returns false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean retval = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            retval = (prefs != null) &&
                    prefs.getBoolean("notfound_" + filename, false);
        }
        return retval;
    }

    /**
     * Lowers activeDownloads and clamps it at zero, so extra calls cannot make it negative. For
     * example, two downloads raise it to 2; the first to finish leaves 1 and the service stays in
     * the foreground; the second brings it to 0, which saves changes and removes the notification.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * These accessors read the map only when one exists, because onDestroy sets cacheMap to null.
     * They then fall back to an empty item, false or "".
     */
    @Override
    public final CacheItem getItem(String key) {
        CacheItem retval;
        if (this.cacheMap != null) {
            retval = this.cacheMap.getItem(key);
        } else retval = CacheItem.empty();
        return retval;
    }

    @Override
    public final boolean hasItem(String key) {
        boolean retval;
        if (this.cacheMap != null) {
            retval = this.cacheMap.hasItem(key);
        } else retval = false;
        return retval;
    }

    @Override
    public final boolean isCached(String key) {
        boolean retval;
        AudioCacheMap cache = this.cacheMap;
        if (cache != null) {
            retval = cache.isCached(key);
        } else retval = false;
        return retval;
    }

    @Override
    public final String getItemPath(String key) {
        String retval;
        AudioCacheMap cache = this.cacheMap;
        if (cache != null) {
            retval = cache.getPath(key);
        } else retval = "";
        return retval;
    }

    @Override
    public final String getItemName(String key) {
        String retval;
        AudioCacheMap cache = this.cacheMap;
        if (cache != null) {
            retval = cache.getName(key);
        } else retval = "";
        return retval;
    }

    /**
     * Returns true if the key is already pending, already cached with its file present (then its
     * autoplay intent is sent), or a download was started. Returns false for an empty key, no map,
     * or no network. A record marked cached whose file is missing is downloaded again.
     */
    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intAutoplay) {
        // The pending check comes first, so a repeat request for a key already downloading returns
        // true without touching the map. A null key is never pending.
        boolean retval = false;
        if (this.isPending(key)) {
            retval = true;
        } else {
            AudioCacheMap map = this.cacheMap;
            if (map != null) {
                if (key != null && key.length() > 0) {
                    // overwrite skips the cached-copy check and always leads to a new download
                    // when the network is available.
                    if (!overwrite && map.isCached(key)) {
                        final String path = map.getPath(key);
                        if (new File(path).exists()) {
                            map.setStatus(key, CacheItem.CacheItemState.READY);
                            broadcastAlreadyInCache(key, path);
                            if (autoplay && intAutoplay != null) try {
                                intAutoplay.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                            retval = true;
                        }
                    }
                    if (!retval) {
                        if (NetworkUtils.isAvailable()) {
                            // Only a download that starts raises the counter, which its end lowers.
                            showForeground(getNotificationBuilder().setContentText("").build());
                            map.setStatus(key, CacheItem.CacheItemState.QUEUED);
                            // The cache directory is created before FileDownloader writes into it;
                            // the result of mkdirs is not checked.
                            File path = new File(map.getCacheDirectory());
                            path.mkdirs();
                            // The new file name is stored in the map before getPath is read for
                            // the TO_PATH extra below.
                            final String fileName = map.makeFileName(key);
                            map.setFileName(key, fileName);
                            final Intent intent = new Intent(this, FileDownloader.class);
                            intent.putExtra("com.mivorio.dev230101.app214381.extra.FROM_URI", key);
                            intent.putExtra("com.mivorio.dev230101.app214381.extra.TO_PATH", map.getPath(key));
                            intent.putExtra("com.mivorio.dev230101.app214381.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("com.mivorio.dev230101.app214381.extra.AUTOPLAY", autoplay);
                            // The download is stamped with the cache file that is current now. If
                            // the service switches caches before the download ends, the receiver
                            // no longer sees it as current and passes the result to
                            // AudioCacheUpdater.
                            intent.putExtra("com.mivorio.dev230101.app214381.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                            intent.putExtra("com.mivorio.dev230101.app214381.extra.TIMESTAMP", System.currentTimeMillis());
                            if (intAutoplay != null) {
                                intent.putExtra("com.mivorio.dev230101.app214381.extra.AUTOPLAY_INTENT", intAutoplay);
                            }
                            // FileDownloader always gets OVERWRITE false; the overwrite argument
                            // only decides whether the cached-copy check above runs.
                            intent.putExtra("com.mivorio.dev230101.app214381.extra.OVERWRITE", false);

                            final ArrayList<String> al = new ArrayList<>();
                            al.add("text/html");
                            intent.putStringArrayListExtra("com.mivorio.dev230101.app214381.extra.UNACCEPTABLE_MIME_TYPES", al);

                            startService(intent);
                            // The key becomes pending only after the downloader has been started;
                            // false is returned only when the network check fails or the key or
                            // map is missing.
                            addPending(key);
                            retval = true;
                        }
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Plain download: reuses a cached copy if its file exists, with no autoplay.
     */
    public final boolean downloadSimple(final String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns "" when no map exists, so getFilePath then resolves a bare name against the current
     * directory path "".
     */
    @Override
    public final String getCachePath() {
        return ((this.cacheMap != null) ? this.cacheMap.getCacheDirectory() : "");
    }

    /**
     * An absolute path is returned as is; a bare file name is resolved in the cache directory.
     */
    public final String getFilePath(String path) {
        return new File(path).isAbsolute() ? path : new File(getCachePath(), path).getAbsolutePath();
    }

    @Override
    public final boolean delete(final String key) {
        // Returns true whenever the map marks the key as cached and NetworkUtils reports a
        // network, even when the path is empty or the later deletion fails. Deletion results
        // arrive only as DELETED or ERROR broadcasts.
        boolean retval = false;
        if (this.cacheMap != null && key != null && key.length() > 0) {
            if (NetworkUtils.isAvailable() && this.cacheMap.isCached(key)) {
                final String path = this.cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        final FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onFinished(boolean success) {
                                // Reads cacheMap when the task finishes, not when it was started;
                                // after onDestroy it is null and the record is left as it is.
                                AudioCacheMap cache = AudioCacheService.this.cacheMap;
                                if (success) {
                                    if (cache != null) {
                                        cache.setCached(key, false);
                                        cache.setStatus(key, CacheItem.CacheItemState.READY);
                                    }
                                    broadcastDeleted(key, path);
                                } else {
                                    String errmsg = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(key, errmsg);
                                }
                            }
                        };
                        final FileDeleteTask task = new FileDeleteTask(callback);
                        task.execute(path);
                    } else {
                        AudioCacheMap cache = AudioCacheService.this.cacheMap;
                        cache.setCached(key, false);
                        cache.setStatus(key, CacheItem.CacheItemState.READY);
                    }
                }
                retval = true;
            }
        }
        return retval;
    }

    /**
     * Persistence is stored as the cached flag, the same flag delete() clears and
     * FileDownloaderReceiver sets.
     */
    public final void setItemPersistent(String key, boolean persistent) {
        final AudioCacheMap map = this.cacheMap;
        if (map != null) {
            map.setCached(key, persistent);
        }
    }

    /**
     * These setters do nothing once onDestroy has cleared the map.
     */
    public final void setItemStatus(String key, CacheItem.CacheItemState status) {
        final AudioCacheMap map = this.cacheMap;
        if (map != null) {
            map.setStatus(key, status);
        }
    }

    public final void setItemSize(String key, int bytes) {
        final AudioCacheMap map = this.cacheMap;
        if (map != null) {
            map.setSize(key, bytes);
        }
    }

    public final void setPlaybackPosition(String key, int ms) {
        final AudioCacheMap map = this.cacheMap;
        if (map != null) {
            map.setPlaybackPosition(key, ms);
        }
    }

    public final void setItemStatusWithSize(String key, int bytes, CacheItem.CacheItemState status) {
        final AudioCacheMap map = this.cacheMap;
        if (map != null) {
            map.setSizeAndStatus(key, bytes, status);
        }
    }

    /**
     * Start action that only brings the service up, with no work; onStartCommand passes over it.
     */
    private static final String ACTION_START = "com.mivorio.dev230101.app214381.AudioCache.action.START";
    // Extra: Filename ACTION_LOAD_CACHE
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev230101.app214381.AudioCache.action.LOAD_CACHE";
    // Extra: Filename ACTION_SAVE_CACHE (when empty, uses "currentFilename")
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev230101.app214381.AudioCache.action.SAVE_CACHE";

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // Every start intent must carry an action, since getAction() is dereferenced at once. An
        // unknown action does nothing.
        if ((action = intent.getAction()).equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String extfile = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename. If both are empty, startSaving
            // receives an empty or null name and ignores it.
            if (extfile == null || extfile.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    extfile = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true; without
            // it the save always runs.
            if (!intent.getBooleanExtra("com.mivorio.dev230101.app214381.extra.ONLY_IF_CHANGED", false)
                    || hasUnsavedChanges()){
            saveCache(extfile); }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String extfile = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FILENAME");
            if (extfile == null || extfile.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    extfile = currentFilename;
                }
            }
            startLoading(extfile);
        } else if (action.equals("com.mivorio.dev230101.app214381.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev230101.app214381.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev230101.app214381.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev230101.app214381.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev230101.app214381.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev230101.app214381.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FROM_URI"));
        }
        // START_NOT_STICKY: once killed, the service is not recreated until a new start or bind
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The map and network helpers are initialized with the service context before any map is
        // created or download() checks the network.
        AudioCacheMap.init(this);
        NetworkUtils.init(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later, the "audio_cache" channel must exist before startForeground
        // posts a notification that uses it. Low importance and no lights, vibration or badge keep
        // progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY placeholder with a real map this service can
        // write to.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(defaultCapacity(), this.deleteCallback);
        }

        // Attached here because the field initializer only sets the delete callback.
        this.cacheMap.statusCallback = this.statusCallback;

        // Each receiver is registered with CATEGORY_DEFAULT in its filter, because the helper
        // services send that category. Each is registered once per instance, guarded by its field.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214381.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev230101.app214381.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev230101.app214381.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev230101.app214381.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214381.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214381.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app214381.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214381.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214381.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev230101.app214381.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev230101.app214381.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214381.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214381.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app214381.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214381.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no broadcast reaches the service after its map is
     * cleared. saveCurrent runs before the field is nulled; startSaving has already placed the map
     * in the static registry, so the saver can still find it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        // Detaching the callbacks stops a map that lives on in the registry from calling back into
        // this destroyed service.
        if (this.cacheMap != null) {
            this.cacheMap.statusCallback = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

}
