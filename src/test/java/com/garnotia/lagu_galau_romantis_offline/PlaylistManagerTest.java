/*
 * Runs each of four playlist-manager IntentServices through the same round trip. First a load
 * finds no file; then an expand from resource arrays also saves; then a load reads the saved file
 * back into the static playlist. Each manager has its own action prefix and one of two extra
 * prefixes, and is passed in with accessors for its status and its static playlist. Requests go
 * through Host: startService records the intent, runServices delivers it and finishes the service,
 * and listen collects the local broadcasts. The remaining tests use AudioplayerPlaylistManager for
 * stale files, unparseable JSON, cancelling and failed saves.
 */
package com.garnotia.lagu_galau_romantis_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each of the four playlist services loads, expands, saves and cancels.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every request and saved file uses this one name, resolved in the app's files directory as
     * getFileStreamPath shows.
     */
    private static final String FILENAME = "songs.json";
    /**
     * Extra-key prefix read by AudioplayerPlaylistManager and
     * Audioplayer_1615645123_16e68f20d9_PlaylistManager, as the round trips pass it.
     */
    private static final String EXAMPLE_EXTRAS = "com.example.lagu_galau_romantis_offline.PlaylistManager.extra.";
    /**
     * Extra-key prefix read by the d5f9ac999e and 8ad362dfef managers.
     */
    private static final String GARNOTIA_EXTRAS = "com.garnotia.lagu_galau_romantis_offline.PlaylistManager.extra.";
    /**
     * AudioplayerPlaylistManager's action prefix: requests append "action." plus a name, and
     * broadcasts append "broadcast." plus a name.
     */
    private static final String MAIN_ACTIONS = "com.example.lagu_galau_romantis_offline.Audioplayer_1615645118_4fa26e5bfc.PlaylistManager.";

    private Host host;

    @Before
    public void setUp() {
        // A new Host per test resets the broadcast manager, so receivers from earlier tests do not
        // collect intents here.
        host = new Host();
    }

    /** Runs one request and returns the last broadcast it sent. */
    private Intent run(Intent request, List<Intent> received) {
        // Cleared, so only this request's broadcasts count. The last one is the final outcome,
        // because an expand with save sends two.
        received.clear();
        host.app.startService(request);
        host.runServices();
        // If the request sent nothing, this index is -1 and the test fails with an exception.
        return received.get(received.size() - 1);
    }

    private Intent request(Class<?> type, String actions, String action, String extras) {
        // For example, "LOAD" with MAIN_ACTIONS becomes MAIN_ACTIONS + "action.LOAD", carrying
        // FILENAME under the extra prefix plus "FILENAME".
        return new Intent(actions + "action." + action, null, host.app, type).putExtra(extras + "FILENAME", FILENAME);
    }

    private void roundTrip(Class<?> type, String actions, String extras, Intent load, Supplier<PlaylistStatus> status,
                           Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist) {
        // Registers a receiver for all five outcomes of this manager's prefix; the returned list
        // fills as broadcasts are delivered.
        List<Intent> received = host.listen(actions + "broadcast.PLAYLIST_LOADED", actions + "broadcast.PLAYLIST_NOT_LOADED",
                actions + "broadcast.PLAYLIST_EXPANDED", actions + "broadcast.PLAYLIST_SAVED", actions + "broadcast.ERROR");

        // The test starts with no file, so the first load reports NOT_LOADED with status
        // NOT_FOUND.
        Intent result = run(load, received);
        assertEquals(actions + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(extras + "STATUS"));

        // An empty playlist with id "base" and title "Songs" for the expand to fill.
        setPlaylist.accept(new Playlist.PlaylistBuilder("base", "Songs").build());
        // The expand reads files, titles, descriptions and track types from four resource arrays,
        // then saves. It is expected to broadcast EXPANDED and then SAVED, in that order.
        Intent expand = request(type, actions, "EXPAND", extras)
                .putExtra(extras + "FILES_RES_ID", R.array.song_files)
                .putExtra(extras + "TITLES_RES_ID", R.array.song_titles)
                .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.song_descriptions)
                .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.song_track_types)
                .putExtra(extras + "SAVE_AFTER_EXPANDING", true);
        run(expand, received);
        assertEquals(actions + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(actions + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        // Every manager is checked against AudioService's static playlist, which should now hold
        // the three songs from the arrays.
        assertEquals(3, AudioService.playlist.tracks.size());
        assertEquals(PlaylistStatus.SAVED, status.get());

        // Clearing the static playlist means anything found after the next load must have come
        // from the file.
        setPlaylist.accept(null);
        assertEquals(actions + "broadcast.PLAYLIST_LOADED", run(load, received).getAction());
        assertEquals(PlaylistStatus.FRESH, status.get());
        Playlist loaded = playlist.get();
        assertEquals("base", loaded.id);
        assertEquals("Songs", loaded.title);
        assertEquals(3, loaded.tracks.size());
        // The third track's title and location survive the trip through the file unchanged.
        assertEquals("Lagu Rindu", loaded.tracks.get(2).title);
        assertEquals("http://127.0.0.1:8765/rindu.wav", loaded.tracks.get(2).location);
        // A load also hands the same playlist to AudioService.
        assertEquals(loaded, AudioService.playlist);
    }

    @Test
    public void audioplayerPlaylistManagerRoundTrip() {
        roundTrip(AudioplayerPlaylistManager.class, MAIN_ACTIONS, EXAMPLE_EXTRAS,
                AudioplayerPlaylistManager.createLoadIntent(host.app, FILENAME),
                () -> AudioplayerPlaylistManager.readStatus(host.app),
                AudioplayerPlaylistManager::setCurrentPlaylist, AudioplayerPlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void d5f9ac999eRoundTrip() {
        roundTrip(Audioplayer_1615645116_d5f9ac999e_PlaylistManager.class,
                Audioplayer_1615645116_d5f9ac999e_PlaylistManager.getActionPrefix(), GARNOTIA_EXTRAS,
                Audioplayer_1615645116_d5f9ac999e_PlaylistManager.createLoadIntent(host.app, FILENAME),
                () -> Audioplayer_1615645116_d5f9ac999e_PlaylistManager.getStatus(host.app),
                Audioplayer_1615645116_d5f9ac999e_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1615645116_d5f9ac999e_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void _8ad362dfefRoundTrip() {
        roundTrip(Audioplayer_1615645120_8ad362dfef_PlaylistManager.class,
                Audioplayer_1615645120_8ad362dfef_PlaylistManager.getActionPrefix(), GARNOTIA_EXTRAS,
                Audioplayer_1615645120_8ad362dfef_PlaylistManager.createLoadIntent(host.app, FILENAME),
                () -> Audioplayer_1615645120_8ad362dfef_PlaylistManager.getStatus(host.app),
                Audioplayer_1615645120_8ad362dfef_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1615645120_8ad362dfef_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void _16e68f20d9RoundTrip() {
        // This manager exposes getPackagePrefix and get/setSharedPlaylist under those names, and
        // reads extras under the example prefix.
        roundTrip(Audioplayer_1615645123_16e68f20d9_PlaylistManager.class,
                Audioplayer_1615645123_16e68f20d9_PlaylistManager.getPackagePrefix(), EXAMPLE_EXTRAS,
                Audioplayer_1615645123_16e68f20d9_PlaylistManager.createLoadIntent(host.app, FILENAME),
                () -> Audioplayer_1615645123_16e68f20d9_PlaylistManager.readStatus(host.app),
                Audioplayer_1615645123_16e68f20d9_PlaylistManager::setSharedPlaylist,
                Audioplayer_1615645123_16e68f20d9_PlaylistManager::getSharedPlaylist);
    }

    /**
     * Collects AudioplayerPlaylistManager's load outcomes and its ERROR broadcast.
     */
    private List<Intent> listenMain() {
        return host.listen(MAIN_ACTIONS + "broadcast.PLAYLIST_LOADED", MAIN_ACTIONS + "broadcast.PLAYLIST_NOT_LOADED", MAIN_ACTIONS + "broadcast.ERROR");
    }

    private void savePlaylist() throws IOException {
        // Writes a trackless "base" playlist straight through PlaylistFile, without any service.
        new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("base", "Songs").build()).save(host.app, FILENAME);
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeIsStale() throws IOException {
        savePlaylist();
        // The file is dated two days back against a one-day limit, 2 × 86400000 ms > 86400000 ms,
        // so the load reports STALE.
        host.app.getFileStreamPath(FILENAME).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        Intent load = request(AudioplayerPlaylistManager.class, MAIN_ACTIONS, "LOAD", EXAMPLE_EXTRAS)
                .putExtra(EXAMPLE_EXTRAS + "MAX_AGE_MILLISECS", 86400000L);
        Intent result = run(load, listenMain());
        assertEquals(MAIN_ACTIONS + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("STALE", result.getStringExtra(EXAMPLE_EXTRAS + "STATUS"));
    }

    @Test
    public void fileThatDoesNotParseIsNotLoaded() throws IOException {
        try (FileOutputStream out = host.app.openFileOutput(FILENAME, 0)) {
            // The JSON is cut off inside the tracks array, so parsing fails.
            out.write("{\"id\": \"base\", \"tracks\": [".getBytes());
        }
        // Cleared first, so the assertNull shows that a failed load leaves no playlist behind.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Intent result = run(AudioplayerPlaylistManager.createLoadIntent(host.app, FILENAME), listenMain());
        assertEquals(MAIN_ACTIONS + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("ERROR_LOADING", result.getStringExtra(EXAMPLE_EXTRAS + "STATUS"));
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsTheLoadThatFollows() throws IOException {
        savePlaylist();
        List<Intent> received = listenMain();
        // The service is built directly, not through Host. CANCEL is delivered by onStartCommand,
        // and then the load runs straight through onHandleIntent on this thread. The test expects
        // the earlier cancel to end that load with ERROR.
        AudioplayerPlaylistManager manager = Robolectric.buildService(AudioplayerPlaylistManager.class).create().get();
        manager.onStartCommand(request(AudioplayerPlaylistManager.class, MAIN_ACTIONS, "CANCEL", EXAMPLE_EXTRAS), 0, 1);
        manager.onHandleIntent(AudioplayerPlaylistManager.createLoadIntent(host.app, FILENAME));
        // Broadcasts are delivered on the main looper, so it is idled before the received list is
        // read.
        Host.idle();
        assertEquals(MAIN_ACTIONS + "broadcast.ERROR", received.get(0).getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, AudioplayerPlaylistManager.readStatus(host.app));
        // After the cancel, the manager no longer reports that it is loading or expanding.
        assertFalse(AudioplayerPlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void saveWithoutPlaylistOrFilenameFails() {
        List<Intent> received = listenMain();
        // The first save carries a filename but has no playlist to write.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING", run(request(AudioplayerPlaylistManager.class, MAIN_ACTIONS, "SAVE", EXAMPLE_EXTRAS), received)
                .getStringExtra(EXAMPLE_EXTRAS + "STATUS"));
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("base", "Songs").build());
        // The second save has a playlist but no FILENAME extra; both cases end with ERROR_SAVING.
        Intent save = new Intent(MAIN_ACTIONS + "action.SAVE", null, host.app, AudioplayerPlaylistManager.class);
        assertEquals("ERROR_SAVING", run(save, received).getStringExtra(EXAMPLE_EXTRAS + "STATUS"));
        // The status is also kept under the key "STATUS" in the shared preferences named by
        // getPreferencesName.
        assertEquals("ERROR_SAVING", host.app.getSharedPreferences(AudioplayerPlaylistManager.getPreferencesName(), 0).getString("STATUS", null));
    }
}
