package com.mivorio.dev230101.app214381;

/**
 * Told when the state of a cache record changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemState status);
}
