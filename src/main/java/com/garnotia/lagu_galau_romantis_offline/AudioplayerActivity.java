/*
 * Shows the playlist in a two-column grid and keeps the last tapped or long-pressed song as the
 * subject of the options menu. On creation it registers for playlist broadcasts, binds the cache
 * service and starts the playlist load. A not-loaded broadcast triggers expanding the base
 * playlist from resource arrays; a loaded or expanded one refills the grid. Dialog 3 is the
 * loading spinner and dialog 2 the info box, and the static methods at the end act on a given
 * activity's info fields and views.
 */
package com.garnotia.lagu_galau_romantis_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's one screen: the playlist's songs in a grid. A tap plays a song, a long press shows
 * its info, and the menu downloads the last chosen song for offline listening or deletes it again.
 */
public class AudioplayerActivity extends Activity {

    /**
     * Passed to the load request in onCreate and as the save target of the expand request.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * The snapshot the cache service switches to once it is bound; the cache services resolve it
     * with getFileStreamPath.
     */
    static final String CACHE_FILENAME = "audio_cache.json";
    private static final String PLAYLIST_ID = "lagu_galau_romantis";
    private static final int COLUMN_COUNT = 2;

    /**
     * Item ids passed to menu.add and matched in onOptionsItemSelected.
     */
    static final int MENU_INFO = 1;
    static final int MENU_DOWNLOAD = 2;
    static final int MENU_DELETE = 3;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /** The song's track type; only some helpers set it. */
    String infoType;
    /**
     * Dialog 2 is built only once this is true, and clearTrackState resets it.
     */
    boolean trackInfoReady;
    /** The location of the last song that could not be resolved. */
    String lastFailureUrl;

    /**
     * Null until the bind connects and after a disconnect. The menu actions check it; play and
     * showInfo pass it to TrackInfoLoader as it is.
     */
    AudioCacheService cacheService;
    /**
     * The options menu acts on this song and does nothing of its own until one is chosen.
     */
    private AudioItem currentItem;
    private final List<AudioItem> songs = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private TextView trackInfoView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both redraw from the manager's current playlist.
            if (AudioplayerPlaylistManager.BCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
                expandPlaylist();
            else
                showPlaylist(AudioplayerPlaylistManager.getCurrentPlaylist());
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The cache is switched to this activity's snapshot as soon as the binder arrives.
            cacheService.switchTo(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        NetworkChecker.init(this);
        trackInfoView = findViewById(R.id.track_info);

        RecyclerView list = findViewById(R.id.playlist);
        list.setLayoutManager(new ColumnGridLayoutManager(this, COLUMN_COUNT));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView view = new TextView(parent.getContext());
                view.setPadding(24, 24, 24, 24);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = songs.get(position);
                ((TextView) holder.itemView).setText(item.title);
                // Listeners are set on every bind because recycled views move to other positions
                // and must act on their new item.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        play(item);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showInfo(item);
                        return true;
                    }
                });
            }

            @Override
            public int getItemCount() {
                return songs.size();
            }
        };
        list.setAdapter(adapter);

        // The receiver is registered before the load is started, so the result broadcast cannot
        // arrive unheard.
        IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BCAST_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No saved playlist: expand the base playlist from the song arrays, and save it.
     */
    private void expandPlaylist() {
        // A fresh playlist built from only the id and the app name is made current before the
        // expand request is started.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.app_name)).build());
        Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this, AudioplayerPlaylistManager.class);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.song_files);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.song_titles);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.song_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.song_track_types);
        // The expanded playlist is to be saved under PLAYLIST_FILENAME, the file that onCreate
        // asks to load.
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        songs.clear();
        // A null playlist leaves the grid empty.
        if (playlist != null)
            songs.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
    }

    void play(AudioItem item) {
        // Recorded before resolving, so the menu acts on this song while resolution runs.
        currentItem = item;
        new TrackInfoLoader(cacheService).resolve(item, new ResolveResultListener(this, item));
    }

    void showInfo(AudioItem item) {
        currentItem = item;
        // The loading dialog is shown before the info load starts.
        showDialog(3);
        new TrackInfoLoader(cacheService).loadInfo(item, new TrackInfoCallback(this, item),
                new TrackInfoFallbackTask(this, item), new TrackInfoErrorToast(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_INFO, Menu.NONE, R.string.track_info);
        menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, R.string.download);
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Before any song is chosen, every menu item falls through to the default handling.
        if (currentItem == null)
            return super.onOptionsItemSelected(menuItem);
        switch (menuItem.getItemId()) {
            case MENU_INFO:
                showInfo(currentItem);
                return true;
            case MENU_DOWNLOAD:
                if (cacheService != null)
                    cacheService.download(currentItem.location);
                return true;
            case MENU_DELETE:
                if (cacheService != null)
                    cacheService.delete(currentItem.location);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading));
            return dialog;
        }
        // Activity keeps a created dialog per id and shows it again, so dialog 2 must be removed
        // through prepareTrackDialog for a new song's info to appear. When info is not ready, the
        // default handling is used instead.
        if (id == 2 && trackInfoReady) {
            String message = getString(R.string.info_format, text(infoArtist), text(infoAlbum), text(infoGenre), text(infoComment), text(infoLocation));
            // The type line is added only when a helper has set infoType.
            if (infoType != null)
                message += getString(R.string.info_type, infoType);
            return new AlertDialog.Builder(this)
                    .setTitle(text(infoTitle))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    private static String text(String value) {
        // Turns null fields into empty strings, so the format and setText never show "null".
        return value != null ? value : "";
    }

    /**
     * Starts playing the location a song was resolved to.
     */
    static void processResolvedTrack(AudioplayerActivity activity, AudioItem item, ResolveResult result) {
        // AudioService resets its player for each such start, so this replaces any song that is
        // playing.
        activity.startService(new Intent(activity, AudioService.class).putExtra(AudioService.EXTRA_LOCATION, result.location));
    }

    /**
     * Forgets the info of the last song, before another song's info is filled in.
     */
    static void clearTrackState(AudioplayerActivity activity) {
        // Nulls all seven fields, so a helper that sets only some of them cannot leave another
        // song's values showing.
        activity.infoTitle = activity.infoArtist = activity.infoAlbum = activity.infoGenre = null;
        activity.infoComment = activity.infoLocation = activity.infoType = null;
        activity.trackInfoReady = false;
        activity.trackInfoView.setText("");
    }

    /**
     * Shows the song's info on the screen.
     */
    static void updateDisplay(AudioplayerActivity activity) {
        String artist = text(activity.infoArtist);
        // Title "A" with artist "B" gives "A - B"; an empty or null artist gives just "A".
        activity.trackInfoView.setText(artist.isEmpty() ? text(activity.infoTitle) : text(activity.infoTitle) + " - " + artist);
    }

    /**
     * Drops the info dialog built for an earlier song, so the next showDialog(2) builds it anew.
     */
    static void prepareTrackDialog(AudioplayerActivity activity) {
        // removeDialog discards the kept instance, so the next showDialog(2) calls onCreateDialog
        // again.
        activity.removeDialog(2);
    }
}
