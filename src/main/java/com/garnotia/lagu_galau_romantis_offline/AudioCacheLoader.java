package com.garnotia.lagu_galau_romantis_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache snapshot file into a map registered under its filename, and reports LOADED,
 * FILE_NOT_FOUND or ERROR as a local broadcast carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        String action;
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(getFileStreamPath(filename)));
            action = AudioCacheService.LOADER_LOADED_ACTION;
        } catch (FileNotFoundException e) {
            action = AudioCacheService.LOADER_FILE_NOT_FOUND_ACTION;
        } catch (IOException e) {
            e.printStackTrace();
            action = AudioCacheService.LOADER_ERROR_ACTION;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
