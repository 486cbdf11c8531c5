/*
 * Drives AudioplayerActivity under Robolectric and checks three things: the playlist shown in its
 * RecyclerView, playback through AudioService's player, and the track-info dialog built from
 * MediaMetadataRetriever tags. Before each test, a fresh Host binds the cache service and then the
 * activity is launched. After launch, the services the activity started are run, so the playlist
 * is loaded or expanded before the list is read. The song field is the first track of the current
 * playlist, which is the one the tests treat as list child 0.
 */
package com.garnotia.lagu_galau_romantis_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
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
 * The screen shows its playlist, a tap plays a song, a long press shows its info.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private Host host;
    private ActivityController<AudioplayerActivity> controller;
    private AudioplayerActivity activity;
    private RecyclerView list;
    /**
     * First track of the current playlist; every test that taps or long-presses acts on list child
     * 0 and compares against this item.
     */
    private AudioItem song;

    @Before
    public void start() {
        host = new Host();
        // Bound before launch, so the bindService call made during the activity's setup receives
        // the cache service's binder.
        host.bindCache();
        launch();
        song = AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(0);
    }

    private void launch() {
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        // Delivers the intents the activity started during setup, so work such as loading or
        // expanding the playlist is done before the list is looked up.
        host.runServices();
        activity = controller.get();
        list = activity.findViewById(R.id.playlist);
    }

    private String shownTitles() {
        StringBuilder titles = new StringBuilder();
        // Each child is read as a TextView, and every title gets a trailing '|'. Three songs give
        // "A|B|C|", and an empty list gives an empty string.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.append(((TextView) list.getChildAt(i)).getText()).append('|');
        return titles.toString();
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextLoadsIt() {
        assertEquals("Lagu Galau|Lagu Romantis|Lagu Rindu|", shownTitles());
        // On the first start no saved file exists, so the playlist is expanded from resources and
        // written under PLAYLIST_FILENAME.
        assertTrue(activity.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(activity));

        // Tearing down the activity and clearing the static playlist forces the next launch to
        // read the saved file instead of reusing the playlist in memory.
        controller.pause().stop().destroy();
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        launch();
        // FRESH after the relaunch marks a load from the file, as against SAVED after the first
        // start's expand-and-save.
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(activity));
        assertEquals("Lagu Galau|Lagu Romantis|Lagu Rindu|", shownTitles());
    }

    @Test
    public void tapPlaysTheSong() {
        list.getChildAt(0).performClick();
        // The click starts AudioService by intent; running services delivers it, so the player
        // receives its data source and starts.
        host.runServices();
        ShadowMediaPlayer player = shadowOf(host.service(AudioService.class).player);
        // toDataSource wraps the location the same way the shadow player records it, so the
        // comparison is like for like.
        assertEquals(DataSource.toDataSource(song.location), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    private AlertDialog longPress() {
        list.getChildAt(0).performLongClick();
        // The tags are read away from the main thread, so this keeps idling the main looper until
        // the activity flags the info as ready and the dialog is up.
        Host.waitFor(() -> activity.trackInfoReady);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void longPressShowsTheSongsInfo() {
        // The shadow retriever returns these tags only for this song's location.
        ShadowMediaMetadataRetriever.addMetadata(song.location, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(song.location, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song.location, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        AlertDialog dialog = longPress();
        assertEquals(song.title, shadowOf(dialog).getTitle());
        // An absent tag, here the comment, shows as its label followed by empty text, and the
        // location comes last.
        assertEquals("Artist: Artist\nAlbum: Album\nGenre: Genre\nComment: \nLocation: " + song.location, shadowOf(dialog).getMessage());
        // The track_info view shows the title and the artist joined by " - ".
        assertEquals(song.title + " - Artist", ((TextView) activity.findViewById(R.id.track_info)).getText().toString());
    }

    @Test
    public void songWithoutTagsShowsBlankTags() {
        // With no tags registered, the fields hold empty strings rather than null, while the
        // location is still taken from the item.
        longPress();
        assertEquals("", activity.infoArtist);
        assertEquals("", activity.infoGenre);
        assertEquals(song.location, activity.infoLocation);
    }

    @Test
    public void failedReadShowsTitleAndLocationOnly() {
        ShadowMediaMetadataRetriever.addMetadata(song.location, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        // The exception makes reading this data source fail. The artist added just above must then
        // not appear, leaving only title and location.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(song.location), new IllegalArgumentException("unreadable"));
        AlertDialog dialog = longPress();
        assertEquals(song.title, shadowOf(dialog).getTitle());
        assertEquals("", activity.infoArtist);
        assertEquals(song.location, activity.infoLocation);
    }

    @Test
    public void songWithoutLocationShowsTheErrorToast() {
        // Calls showInfo directly with an item whose location is null, since no list entry has
        // one.
        activity.showInfo(new AudioItem("No location", null, null, null));
        // The toast is posted once the background read gives up, so the main looper is idled until
        // it appears.
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The flag stays false, so no info dialog stands in for the toast.
        assertFalse(activity.trackInfoReady);
    }

    @Test
    public void offlineTapOfAnUncachedSongKeepsItsLocation() {
        // With no active network, a song that is not in the cache cannot be fetched.
        host.offline();
        list.getChildAt(0).performClick();
        host.runServices();
        // The activity records the location that failed, and AudioService never gets a player.
        assertEquals(song.location, activity.lastFailureUrl);
        assertNull(host.service(AudioService.class).player);
    }
}
