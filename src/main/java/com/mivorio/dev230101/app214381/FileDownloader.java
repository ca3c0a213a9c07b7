/*
 * Downloads files one request at a time on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the request's own extras. onHandleIntent reads the request and
 * drops it if a matching cancel was queued. Otherwise it calls downloadFile, which resolves the
 * target path, holds a Wi-Fi lock and passes a ProgressReporter to Downloader.download. Cancel
 * intents are handled on the main thread in onStartCommand: they flag the running download through
 * the shared volatile fields and the reporter, or record a pending cancel in queuedCancels for a
 * later request.
 */
package com.mivorio.dev230101.app214381;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    /**
     * Obtained in onCreate, and every broadcast goes through it, so no helper may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Source URI of the request onHandleIntent last picked up; it is written on the worker thread
     * and compared on the main thread by onStartCommand, hence volatile.
     */
    private volatile String currentUri;
    /**
     * TIMESTAMP extra of that request, 0 when absent; a 0 on either side disables the age check
     * for cancels.
     */
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile
     * returns to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    // URIs cancelled while their download waits in the queue, with the cancel's timestamp
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    /**
     * Reporter of the latest download, kept so that a cancel or onDestroy can flag it while
     * Downloader.download is still running.
     */
    ProgressReporter reporter;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Returns the written file, the existing file when overwrite is false and it already exists,
     * or null for a null argument or an IOException; a file name that cannot be determined throws
     * instead.
     */
    private File downloadFile(String fromUri, String targetPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || targetPath == null)
            return null;

        File target = new File(targetPath);
        if (target.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            target = new File(target, filename);
        }
        // An existing file is returned without downloading and without a DOWNLOADING broadcast, so
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && target.exists())
            return target;

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally drops the lock however
                // many times acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // An unsupported lock is only logged, and the download proceeds without it.
                    e.printStackTrace();
                }
            }
            String targetPathNew = target.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev230101.app214381.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // The request's extras are copied first so that the keys put after them override
                // any of the same name.
                broadcastIntent.putExtras(originalIntent.getExtras());
            }
            broadcastIntent.putExtra("com.mivorio.dev230101.app214381.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev230101.app214381.extra.TO_PATH", targetPathNew);
            broadcastManager.sendBroadcast(broadcastIntent);
            // The reporter gets its own copy of the request intent and is stored in the field
            // before the download starts, so a cancel arriving meanwhile can reach it.
            reporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            Downloader.download(fromUri, target, acceptHeader, unacceptableMimeTypes, reporter);
            return target;
        } catch (IOException e) {
            // An IOException becomes an ERROR broadcast and a null result; other exceptions leave
            // the method, and finally still releases the lock.
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return null;
    }

    /**
     * Progress callback for one download: it sends PROGRESS broadcasts and returns its cancelled
     * flag, which FileDownloader sets from onStartCommand or onDestroy.
     */
    final class ProgressReporter implements Downloader.ProgressListener {
        private long totalBytes;
        private Intent originalIntent;
        private String fromUri;
        boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent and true is returned on every
            // call.
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            return cancelled;
        }

        @Override
        public final int getBufferSize() {
            // At least 2 MiB, or 5% of the total when that is larger: a 100 MiB total gives 5 MiB,
            // 10 MiB gives 2 MiB, and an unset total of 0 also gives 2 MiB.
            return Math.max((int) (0.05d * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called totalBytes stays 0, so PROGRESS broadcasts carry a total of 0.
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Like the other broadcast helpers, it sends the request's extras first, then FROM_URI and the
     * keys for its own stage, through the local broadcast manager only.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214381.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev230101.app214381.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214381.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214381.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214381.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev230101.app214381.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214381.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214381.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev230101.app214381.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the service and any running reporter before the base class shuts down the worker,
        // so an in-flight download sees the flag on its next progress callback.
        cancelled = true;
        if (reporter != null)
            reporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request did its work in onStartCommand.
        if ("com.mivorio.dev230101.app214381.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Recorded before the queued-cancel check, so from here on a cancel for this URI is
        // treated as one for the running download rather than queued.
        currentUri = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev230101.app214381.extra.TIMESTAMP", 0);
        // The pending cancel is removed whether or not it applies, so each queued cancel is used
        // at most once.
        Long cancelTime = (currentUri != null) ? queuedCancels.remove(currentUri) : null;
        // The cancel applies when either timestamp is 0 or the cancel is not older: a request
        // stamped 100 is skipped by a cancel stamped 150 but runs after one stamped 50.
        if (cancelTime != null && (cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp)) {
            broadcastCancelled(currentUri, intent);
            return;
        }
        String toPath = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev230101.app214381.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing OVERWRITE extra means overwrite.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app214381.extra.OVERWRITE", true);

        if (currentUri != null && toPath != null) {
            File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancel takes precedence even when a file came back; a null file without a cancel
            // means downloadFile has already broadcast ERROR.
            if (cancelled)
                broadcastCancelled(currentUri, intent);
            else if (downloadedFile != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev230101.app214381.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.mivorio.dev230101.app214381.extra.FROM_URI", currentUri);
                broadcastIntent.putExtra("com.mivorio.dev230101.app214381.extra.TO_PATH", downloadedFile.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread,
        // which is why cancels are acted on here.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev230101.app214381.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev230101.app214381.extra.TIMESTAMP", 0);
                // a cancel request older than the current download is ignored
                boolean timestampGood = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running, and a matching URI cancels only if it is
                // not older than the running download; an empty URI does nothing in either branch.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && timestampGood)) {
                    cancelled = true;
                    if (reporter != null)
                        reporter.cancelled = true;
                    // The broadcast uses currentUri, so it names the running download even for a
                    // null-URI cancel.
                    broadcastCancelled(currentUri, intent);
                    // stopSelf leads to onDestroy, which sets the same flags again.
                    stopSelf();
                } else if (fromUri.length() > 0 && !fromUri.equals(currentUri)) {
                    // not running yet: dropped when its turn comes
                    queuedCancels.put(fromUri, timestamp);
                }
            }
        }
        // Cancel intents are also queued for onHandleIntent, which ignores them.
        return super.onStartCommand(intent, flags, startId);
    }
}
