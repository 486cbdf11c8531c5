package com.garnotia.lagu_galau_romantis_offline;

/**
 * One entry of an AudioCacheMap: where a song's file is kept, whether it is cached, and the state
 * of its download.
 */
public class CacheItem {

    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheState state = CacheState.READY;
    public boolean cached;
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
