package com.garnotia.lagu_galau_romantis_offline;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;

/**
 * Resolves where a song plays from, and reads its tags off the main thread.
 */
final class TrackInfoLoader {

    /** The song is not cached and there is no network. */
    static final int ERROR_OFFLINE = -1;
    /** The song has no location. */
    static final int ERROR_NO_LOCATION = -3;

    interface ResultCallback {
        void onResolved(ResolveResult result);

        void onFailure(String location, int error);
    }

    private final AudioCacheService cacheService;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param cacheService the bound cache, or null while there is none
     */
    TrackInfoLoader(AudioCacheService cacheService) {
        this.cacheService = cacheService;
    }

    /**
     * Reports the cached file when the cache has it, else the song's URL when online.
     */
    void resolve(AudioItem item, ResultCallback callback) {
        String location = item.location;
        if (location == null || location.isEmpty()) {
            callback.onFailure(location, ERROR_NO_LOCATION);
        } else if (cacheService != null && cacheService.isCached(location) && new File(cacheService.getPath(location)).exists()) {
            callback.onResolved(new ResolveResult(cacheService.getPath(location)));
        } else if (!NetworkChecker.isConnected()) {
            callback.onFailure(location, ERROR_OFFLINE);
        } else {
            callback.onResolved(new ResolveResult(location));
        }
    }

    /**
     * Reads the tags of a song on a worker thread and hands them to the callback. A song that
     * cannot be resolved runs onUnresolved, and a read that fails runs onReadFailed, both on the
     * main thread.
     */
    void loadInfo(AudioItem item, final InfoCallback callback, final Runnable onReadFailed, final Runnable onUnresolved) {
        resolve(item, new ResultCallback() {
            @Override
            public void onResolved(final ResolveResult result) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final TrackInfo info = read(result.location);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onTrackInfo(info);
                                }
                            });
                        } catch (RuntimeException e) {
                            mainHandler.post(onReadFailed);
                        }
                    }
                }).start();
            }

            @Override
            public void onFailure(String location, int error) {
                mainHandler.post(onUnresolved);
            }
        });
    }

    private static TrackInfo read(String location) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (location.startsWith("/"))
                retriever.setDataSource(location);
            else
                retriever.setDataSource(location, new HashMap<String, String>());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (title == null && artist == null && album == null && genre == null)
                return null;
            return new TrackInfo(title, artist, album, genre);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }
}
