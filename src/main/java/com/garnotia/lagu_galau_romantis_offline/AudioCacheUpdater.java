/*
 * Marks one uri as downloaded in the cache snapshot for a filename, writes that snapshot back to
 * its file, then broadcasts SAVED or ERROR with the request's extras. It updates the map
 * registered in AudioCacheService when there is one, so that the live map and the file agree.
 * Otherwise it reads the file, or starts a new map of the default size when the file is missing.
 */
package com.garnotia.lagu_galau_romantis_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished under another cache snapshot in that snapshot's file, and
 * reports SAVED or ERROR as a local broadcast carrying the request's extras. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.runInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is ignored without a broadcast.
        if (intent == null || !AudioCacheService.AudioCacheUpdaterReceiver.AUDIO_CACHE_UPDATER_SET_DOWNLOADED_ACTION.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(AudioCacheService.AudioCacheUpdaterReceiver.FILENAME_EXTRA);
        String key = intent.getStringExtra(AudioCacheService.AudioCacheUpdaterReceiver.KEY_EXTRA);
        File file = getFileStreamPath(filename);
        String action = AudioCacheService.AudioCacheUpdaterReceiver.AUDIO_CACHE_UPDATER_SAVED_ACTION;
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    // A corrupt file throws IOException here and leads to ERROR, and the file is
                    // not overwritten.
                    cacheMap = AudioCacheMap.readFrom(file);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Path and cached are set before the state, so a status callback on a live map sees a
            // complete item.
            cacheMap.setPath(key, intent.getStringExtra(AudioCacheService.AudioCacheUpdaterReceiver.PATH_EXTRA));
            cacheMap.setCached(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.writeTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            action = AudioCacheService.AudioCacheUpdaterReceiver.AUDIO_CACHE_UPDATER_ERROR_ACTION;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
