package com.mivorio.dev230101.app214381;

import android.app.PendingIntent;

/**
 * What a client may ask of the download cache: its records, their files, downloads and deletes.
 * AudioCacheService implements it.
 */
public interface CacheController {
    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemName(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intAutoplay);

    String getCachePath();

    boolean delete(String key);
}
