/*
 * Copies one sound into shared storage as a new media store audio row and makes that row the
 * system default for one RingtoneManager type. onHandleIntent reads the item, an optional asset
 * folder and the type from the intent. addToMediaStore chooses the MIME type, directory and flag
 * column, opens the source through openSound and copies its bytes with copy. Success sends
 * RINGTONE_SET with the type and the new URI through LocalBroadcastManager; an IOException or
 * RuntimeException at any step sends ERROR with its message instead. No state is kept between
 * intents.
 */
package com.mivorio.dev230101.app214381;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (asset, file, cached download or URL) into shared storage through the media
 * store and makes it the default sound of one RingtoneManager type, then broadcasts RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        // The worker thread takes the class name; IntentService handles queued intents on it one
        // at a time.
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no item, so nothing is done and no broadcast is sent.
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev230101.app214381.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev230101.app214381.SetRingtoneService.AUDIO_FOLDER");
        // Without this extra the type is TYPE_RINGTONE, which also selects the ringtone branch of
        // the switch in addToMediaStore.
        int type = intent.getIntExtra("com.mivorio.dev230101.app214381.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        try {
            // A missing or empty item is turned into an IOException so that it goes through the
            // same ERROR broadcast as a failed copy.
            if (item == null || item.uri == null || item.uri.length() == 0)
                throw new IOException("No audio item");
            // The row is created and filled before it is made the default, so the default never
            // points at a row without its sound.
            Uri newUri = addToMediaStore(item, folder, type);
            // A RuntimeException here, such as a SecurityException from writing the system
            // setting, still ends in the ERROR broadcast; the row already inserted is left in
            // place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
            Intent broadcastIntent = new Intent("com.mivorio.dev230101.app214381.SetRingtoneService.RINGTONE_SET");
            // LocalBroadcastManager matches an intent only if every one of its categories is in
            // the receiver's filter, so receivers must list CATEGORY_DEFAULT.
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev230101.app214381.SetRingtoneService.RINGTONE_TYPE", type);
            broadcastIntent.putExtra("com.mivorio.dev230101.app214381.SetRingtoneService.URI", newUri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            Intent broadcastIntent = new Intent("com.mivorio.dev230101.app214381.SetRingtoneService.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The message is null for an exception created without one, so receivers must allow a
            // null extra.
            broadcastIntent.putExtra("com.mivorio.dev230101.app214381.extra.ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Opens the source in one of three ways. An asset is read relative to folder when one is
     * given, so "a.wav" with folder "F" opens "F/a.wav". A remote URI is read from its file in the
     * audio cache when audio_cache.dat marks it cached, and fetched over HTTP otherwise. Anything
     * else is opened as a local file path. The caller closes the stream.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String assetPath = item.uri;
            if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
            }
            return getAssets().open(assetPath);
        }
        if (item.isRemote()) {
            AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
            if (map != null && map.isCached(item.uri)) {
                return new FileInputStream(map.getPath(item.uri));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // For an HTTP error status getInputStream throws an IOException, which reaches the
            // ERROR broadcast.
            return connection.getInputStream();
        }
        return new FileInputStream(item.uri);
    }

    /**
     * From API 29 the row gets a RELATIVE_PATH and the bytes go through the resolver; before that
     * the file is written to the public directory and the row points at it with DATA.
     */
    @SuppressWarnings("deprecation")
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // The query is removed first, so ".../song.mp3?x=1" gives the name "song.mp3" and the
        // extension "mp3". A name without a dot makes the extension the whole name, because
        // lastIndexOf gives -1 and substring starts at 0.
        String path = AudioItem.stripQuery(item.uri);
        String name = path.substring(path.lastIndexOf('/') + 1);
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = "wav".equals(extension) ? "audio/x-wav"
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // An unknown extension, or no extension, falls back to audio/mpeg.
        if (mimeType == null)
            mimeType = "audio/mpeg";
        String directory;
        String flagColumn;
        // The type sets both the public directory and the flag column. Any value other than
        // notification or alarm, TYPE_RINGTONE included, is stored as a ringtone.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.Media.IS_RINGTONE;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(flagColumn, 1);

        // The source is opened before either branch, so a source that cannot be opened fails
        // before any file or row is created.
        try (InputStream in = openSound(item, folder)) {
            // Before API 29 the file is written into the public directory first and the row is
            // then inserted with DATA pointing at it. A file with the same name there is
            // overwritten.
            if (Build.VERSION.SDK_INT < 29) {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                Uri newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (newUri == null)
                    throw new IOException("Could not add " + name + " to the media store");
                return newUri;
            }
            // From API 29 the row is inserted first and the resolver gives a stream into the file
            // it created under RELATIVE_PATH. A null row or a null stream becomes an IOException.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (newUri == null)
                throw new IOException("Could not add " + name + " to the media store");
            try (OutputStream out = getContentResolver().openOutputStream(newUri)) {
                if (out == null)
                    throw new IOException("Could not write " + newUri);
                copy(in, out);
            }
            return newUri;
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. Neither stream is closed here; the
     * callers' try-with-resources blocks close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
