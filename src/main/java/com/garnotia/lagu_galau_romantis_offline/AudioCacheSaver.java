package com.garnotia.lagu_galau_romantis_offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a snapshot filename to that file, and reports SAVED or
 * ERROR as a local broadcast. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must show a notification.
     */
    static void runInForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.app_name))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action = AudioCacheService.SAVER_ERROR_ACTION;
        if (cacheMap != null) {
            try {
                cacheMap.writeTo(getFileStreamPath(filename));
                action = AudioCacheService.SAVER_SAVED_ACTION;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.FILENAME_EXTRA, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
