/*
 * Robolectric tests of AudioCacheService against a loopback HttpServer that serves a small song,
 * an HTML page and a song that stalls halfway. Each test binds the cache through a Host and
 * collects the cache's DOWNLOADED, DELETED and ERROR broadcasts into received. The tests cover
 * downloading and then playing from the cached file, deleting, switching and merging snapshots,
 * HTTP and content-type errors, cancelling, saving only changed state, downloads that finish under
 * another snapshot, capacity eviction, and refusal while offline.
 */
package com.garnotia.lagu_galau_romantis_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Songs are downloaded for offline listening, deleted, and kept across cache snapshots.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * actions() strips this prefix, so tests compare short suffixes such as "DOWNLOADED".
     */
    private static final String BROADCAST = "com.example.lagu_galau_romantis_offline.AudioCache.broadcast.";
    /**
     * A downloaded file is compared byte for byte with this array.
     */
    private static final byte[] SONG = "RIFF song bytes".getBytes();

    /**
     * Holds /slow.wav after its first half. tearDown releases it so the handler thread is not left
     * waiting up to 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService cache;
    private List<Intent> received;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.wav", exchange -> reply(exchange, 200, "audio/wav", SONG));
        // Served as text/html, so downloading it tests a refused content type.
        server.createContext("/page", exchange -> reply(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Declares 16384 bytes but sends only the first 8192 before waiting, so the download
            // stays DOWNLOADING until the latch is released.
            exchange.sendResponseHeaders(200, 2 * 8192);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[8192]);
                body.flush();
                release.await(10, TimeUnit.SECONDS);
                body.write(new byte[8192]);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host();
        cache = host.bindCache();
        // Registered before each test runs, so received collects broadcasts from every step; tests
        // clear it before the step they check.
        received = host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "DELETED", BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void download(String uri) {
        assertTrue(cache.download(uri));
        host.runServices();
        // Waits only until the item leaves QUEUED; callers assert the final state.
        Host.waitFor(() -> cache.getItem(uri).state != CacheItem.CacheState.QUEUED);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // substring assumes every action starts with BROADCAST, which holds because only those
        // three actions are registered.
        for (Intent intent : received)
            actions.add(intent.getAction().substring(BROADCAST.length()));
        return actions;
    }

    @Test
    public void downloadedSongPlaysFromItsCachedFile() throws IOException {
        String uri = base + "/song.wav";
        // A one-song playlist is saved under the activity's file name before the activity starts,
        // so the activity shows this song.
        Playlist playlist = new Playlist.PlaylistBuilder("base", "Songs").addTracks(new String[]{uri}, new String[]{"Song"}, new String[]{""}, new String[]{"audio/wav"}).build();
        new Playlist.PlaylistFile(playlist).save(host.app, AudioplayerActivity.PLAYLIST_FILENAME);
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        host.runServices();
        activity.showInfo(playlist.tracks.get(0));
        Host.waitFor(() -> activity.trackInfoReady);
        received.clear(); // the snapshot was not found: a first start

        shadowOf(activity).clickMenuItem(AudioplayerActivity.MENU_DOWNLOAD);
        host.runServices();
        Host.waitFor(() -> !received.isEmpty());
        assertEquals(Arrays.asList("DOWNLOADED"), actions());
        assertTrue(cache.isCached(uri));
        String path = cache.getPath(uri);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));

        // With the server stopped, playback can only come from the cached file, and the player's
        // data source must equal that path.
        server.stop(0);
        ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.playlist)).getChildAt(0).performClick();
        host.runServices();
        assertEquals(DataSource.toDataSource(path), shadowOf(host.service(AudioService.class).player).getDataSource());
    }

    @Test
    public void deleteRemovesTheFileAndUncachesTheSong() {
        String uri = base + "/song.wav";
        download(uri);
        File file = new File(cache.getPath(uri));
        received.clear();
        // Going offline first shows that deleting needs no network.
        host.offline();
        assertTrue(cache.delete(uri));
        Host.waitFor(() -> !received.isEmpty());
        assertEquals(Arrays.asList("DELETED"), actions());
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void savedSnapshotIsLoadedBackWhenSwitchedTo() {
        String uri = base + "/song.wav";
        cache.switchTo("first");
        download(uri);
        host.runServices();
        assertTrue(host.app.getFileStreamPath("first").exists());

        cache.switchTo("second");
        host.runServices();
        assertFalse(cache.isCached(uri));
        AudioCacheService.registerMap("first", null); // as after a restart
        cache.switchTo("first");
        host.runServices();
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
    }

    @Test
    public void httpErrorAndUnacceptableTypeEndInError() {
        // /missing.wav has no context, so the server answers 404; /page is HTML. Both end in
        // ERROR, with one ERROR broadcast each, in order.
        for (String uri : new String[]{base + "/missing.wav", base + "/page"}) {
            download(uri);
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertFalse(cache.isCached(uri));
        }
        assertEquals(Arrays.asList("ERROR", "ERROR"), actions());
    }

    @Test
    public void cancelledDownloadEndsCancelled() {
        String uri = base + "/slow.wav";
        assertTrue(cache.download(uri));
        // The downloader is driven by hand: start 1 takes the download and start 2 the cancel,
        // while the slow body keeps the download running in between.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        Host.waitFor(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Only now can the stalled body finish, so the download must end CANCELLED with no file
        // and no cached entry.
        release.countDown();
        Host.waitFor(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void queuedLoadMergesAnOldSnapshotAndDeletesIt() throws IOException {
        // Written as the file "old" in the app's files directory, and then merged in by queueLoad
        // below.
        AudioCacheMap old = new AudioCacheMap(4, null);
        old.setCached("old-song", true);
        old.setPath("old-song", "/songs/old.wav");
        File oldFile = host.app.getFileStreamPath("old");
        old.writeTo(oldFile);

        cache.setCached("new-song", true);
        cache.switchTo("current");
        host.runServices();
        assertTrue(cache.isCached("new-song"));
        cache.queueLoad("old");
        host.runServices();
        // The merge deletes the old file, keeps the old song's path, and records "notfound_old" as
        // true in the AudioCacheService preferences.
        Host.waitFor(() -> !oldFile.exists());
        assertTrue(cache.isCached("old-song"));
        assertEquals("/songs/old.wav", cache.getPath("old-song"));
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
    }

    @Test
    public void changeMadeWhileASaveFinishesIsSavedNextTime() throws IOException, InterruptedException {
        Intent save = new Intent("com.example.lagu_galau_romantis_offline.AudioCache.action.SAVE_CACHE");
        cache.switchTo("first");
        host.runServices();
        // A save runs first; the change to "song" comes after it, and the second save carries
        // ONLY_IF_CHANGED. The file holding "song" shows that the later change still counted as
        // unsaved.
        cache.onStartCommand(save, 0, 1);
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        saver.onHandleIntent(shadowOf(host.app).getNextStartedService());
        Thread.sleep(5);
        cache.setState("song", CacheItem.CacheState.QUEUED);
        Host.idle(); // the saver's SAVED arrives after the change
        cache.onStartCommand(save.putExtra("com.example.lagu_galau_romantis_offline.extra.ONLY_IF_CHANGED", true), 0, 2);
        host.runServices();
        assertTrue(AudioCacheMap.readFrom(host.app.getFileStreamPath("first")).containsItem("song"));
    }

    @Test
    public void downloadFinishedUnderAnotherSnapshotUpdatesIt() throws IOException {
        String uri = base + "/song.wav";
        cache.switchTo("first");
        host.runServices();
        // The download starts under "first" and finishes after the switch, so only first's file
        // records it as DOWNLOADED.
        assertTrue(cache.download(uri));
        cache.switchTo("second");
        host.runServices();
        Host.waitFor(() -> actions().contains("DOWNLOADED"));

        assertFalse(cache.isCached(uri));
        AudioCacheMap first = AudioCacheMap.readFrom(host.app.getFileStreamPath("first"));
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(uri));
    }

    @Test
    public void itemsPastTheCapacityAreEvictedWithTheirFiles() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 1; the listener records each eviction as "uri success".
        AudioCacheMap map = new AudioCacheMap(1, (fromUri, toPath, success) -> deleted.add(fromUri + " " + success));
        File file = File.createTempFile("song", ".wav");
        map.setCached("a", true);
        map.setPath("a", file.getPath());
        // A second item exceeds capacity 1, so "a" is evicted and its file is deleted.
        map.setState("b", CacheItem.CacheState.QUEUED);
        assertEquals(Arrays.asList("a true"), deleted);
        assertFalse(file.exists());
        assertFalse(map.containsItem("a"));
    }

    @Test
    public void offlineDownloadIsRefusedWithoutAForegroundJob() {
        // Offline, download returns false and starts neither a foreground notification nor a
        // service.
        host.offline();
        assertFalse(cache.download(base + "/song.wav"));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
