package com.garnotia.lagu_galau_romantis_offline;

/**
 * Something that follows the state of cached items.
 */
public interface CacheListener {

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
