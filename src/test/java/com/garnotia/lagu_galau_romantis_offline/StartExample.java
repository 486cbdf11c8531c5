/*
 * Walks through the app as a user would and prints each step instead of asserting: first start,
 * relaunch, tap to play, long press for info, download into the cache, tap again to play the
 * cached copy, and delete. The AudioCacheService returned by bindCache is the instance the
 * activity binds to, so cache state is read from it directly. Services are run after each action
 * that starts them, and waitFor covers work that finishes on other threads.
 */
package com.garnotia.lagu_galau_romantis_offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * README's start: launches AudioplayerActivity under Robolectric, with Host doing the host's part,
 * and prints what the screen shows. Downloads need the song host stand-in on 127.0.0.1:8765.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Host host = new Host();
        // Kept, because it is the same service object the activity talks to through its binder.
        AudioCacheService cache = host.bindCache();
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        host.runServices();
        AudioplayerActivity activity = controller.get();
        printList(activity);
        controller.pause().stop().destroy();
        // Runs any services that the teardown started before the second launch.
        host.runServices();

        System.out.println("\n-- started again");
        // The static playlist is not cleared before this launch, unlike the relaunch in
        // AudioplayerActivityTest.
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        host.runServices();
        activity = controller.get();
        printList(activity);

        RecyclerView list = activity.findViewById(R.id.playlist);
        AudioItem song = AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(0);
        System.out.println("\n-- tap \"" + song.title + "\"");
        list.getChildAt(0).performClick();
        host.runServices();
        printPlayer(host, song.location);

        // The song file's tags, as the host's media framework would read them.
        ShadowMediaMetadataRetriever.addMetadata(song.location, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        // Only artist and genre are set for the song, so album and comment print blank.
        ShadowMediaMetadataRetriever.addMetadata(song.location, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        System.out.println("\n-- long press \"" + song.title + "\"");
        list.getChildAt(0).performLongClick();
        final AudioplayerActivity shown = activity;
        // Waits for either outcome, the info being ready or an error toast; printDialog then
        // reports whichever happened.
        Host.waitFor(() -> shown.trackInfoReady || ShadowToast.getLatestToast() != null);
        printDialog(activity);

        System.out.println("\n-- menu: " + activity.getString(R.string.download));
        // Triggers the download action by its menu id, as a tap on that item would.
        shadowOf(activity).clickMenuItem(AudioplayerActivity.MENU_DOWNLOAD);
        host.runServices();
        // Leaving QUEUED covers both a finished and a failed download, so the wait ends either
        // way.
        Host.waitFor(() -> cache.getItem(song.location).state != CacheItem.CacheState.QUEUED);
        System.out.println("Cache: " + cache.getItem(song.location).state + ", cached " + cache.isCached(song.location) + ", " + cache.getPath(song.location));

        System.out.println("\n-- tap \"" + song.title + "\"");
        list.getChildAt(0).performClick();
        host.runServices();
        // After a download, the player is expected to get the cache file's path instead of the
        // remote location.
        printPlayer(host, cache.getPath(song.location));

        System.out.println("\n-- menu: " + activity.getString(R.string.delete));
        shadowOf(activity).clickMenuItem(AudioplayerActivity.MENU_DELETE);
        // Deletion completes away from the main thread, so the check is repeated until the song is
        // no longer cached.
        Host.waitFor(() -> !cache.isCached(song.location));
        System.out.println("Cache: cached " + cache.isCached(song.location));
        controller.pause().stop().destroy();
        host.runServices();
    }

    private static void printList(AudioplayerActivity activity) {
        RecyclerView list = activity.findViewById(R.id.playlist);
        // Prints the grid's column count and the playlist status alongside the titles.
        System.out.println("Songs, " + ((GridLayoutManager) list.getLayoutManager()).getSpanCount() + " columns (playlist " + AudioplayerPlaylistManager.readStatus(activity) + "):");
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
    }

    private static void printPlayer(Host host, String location) {
        ShadowMediaPlayer player = shadowOf(host.service(AudioService.class).player);
        // Counts as playing only when the data source matches this location and the player has
        // reached STARTED.
        boolean playing = DataSource.toDataSource(location).equals(player.getDataSource()) && player.getState() == ShadowMediaPlayer.State.STARTED;
        System.out.println((playing ? "Playing: " : "Not playing: ") + location);
    }

    private static void printDialog(AudioplayerActivity activity) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is printed only when the activity flagged the info as ready; otherwise the
        // latest toast text is printed, which is null if none was shown.
        if (activity.trackInfoReady && dialog != null && dialog.isShowing())
            System.out.println("Dialog \"" + shadowOf(dialog).getTitle() + "\":\n" + shadowOf(dialog).getMessage()
                    + "\nScreen: " + ((TextView) activity.findViewById(R.id.track_info)).getText());
        else
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
