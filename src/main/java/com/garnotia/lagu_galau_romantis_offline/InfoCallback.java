package com.garnotia.lagu_galau_romantis_offline;

/**
 * Receives a song's tags on the main thread; null when the song has none.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
