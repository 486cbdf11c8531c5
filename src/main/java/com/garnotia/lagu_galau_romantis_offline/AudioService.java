/*
 * Plays one location at a time with a single MediaPlayer that is reused across start requests. The
 * playlist handed over by the static hooks is kept in a volatile field that other threads can
 * read.
 */
package com.garnotia.lagu_galau_romantis_offline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the song location it is started with, and keeps the playlist the playlist managers last
 * loaded or expanded.
 */
public class AudioService extends Service {

    static final String EXTRA_LOCATION = "com.garnotia.lagu_galau_romantis_offline.AudioService.extra.LOCATION";

    static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without a location leaves the current playback untouched.
        String location = intent != null ? intent.getStringExtra(EXTRA_LOCATION) : null;
        if (location != null) {
            if (player == null)
                player = new MediaPlayer();
            // reset returns the player to the idle state, which setDataSource needs when a song
            // was already set.
            player.reset();
            try {
                player.setDataSource(location);
                player.setOnPreparedListener(MediaPlayer::start);
                // Preparing asynchronously keeps the main thread free; playback starts from the
                // prepared listener.
                player.prepareAsync();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null)
            player.release();
        player = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
