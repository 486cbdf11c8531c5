package com.garnotia.lagu_galau_romantis_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves and expands serialized playlists in the background.
 */
public class Audioplayer_1615645116_d5f9ac999e_PlaylistManager extends IntentService {

    /** Action and extra key prefixes for intents */
    private static final String ACTION_PREFIX = "com.garnotia.lagu_galau_romantis_offline.Audioplayer_1615645116_d5f9ac999e.PlaylistManager.";
    /**
     * Extra keys use a shorter prefix than action names, so senders and receivers must build keys
     * from these constants and not from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.garnotia.lagu_galau_romantis_offline.PlaylistManager.";

    /** This serves for communication back to the UI. **/
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /** Load playlist action, extras & receiver. */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** Save playlist action & receiver */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** Expand playlist action, extras & receiver */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** Cancel action */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** Default maximum age of a playlist in milliseconds. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses this on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    /** Kept so that a running playlist expansion can be cancelled. */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /** Set to true by onStartCommand when a cancel intent is received. */
    private volatile boolean cancelled;
    /**
     * Kept in memory for building broadcasts; setStatus also persists it so the static query
     * methods can read it without an instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /** The currently active playlist. */
    private static Playlist currentPlaylist;

    public Audioplayer_1615645116_d5f9ac999e_PlaylistManager() {
        super("Audioplayer_1615645116_d5f9ac999e_PlaylistManager");
    }

    /**
     * Reads the status of the service from SharedPreferences.
     *
     * @param service A ContextWrapper instance (service ok)
     * @return the current status
     */
    static PlaylistStatus getStatus(ContextWrapper service) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences file name and the "STATUS" key must match those used in saveStatus.
        SharedPreferences sp =
                service.getSharedPreferences("com.garnotia.lagu_galau_romantis_offline.Audioplayer_1615645116_d5f9ac999e.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * @return ACTION_PREFIX
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** Sets the current playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** @return the current playlist */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Do any one-time initializations.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels running work, except for playlist saving.
     */
    @Override
    public void onDestroy() {
        // A running save is not cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning()))
            playlistStore.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    /**
     * Stores a status into SharedPreferences under the given key. Do not localize the keys.
     *
     * @param key the SharedPreferences key name to be used.
     * @param status the status to be stored.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // Same preferences file as getStatus reads.
        SharedPreferences sp = getSharedPreferences("com.garnotia.lagu_galau_romantis_offline.Audioplayer_1615645116_d5f9ac999e.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously, so a getStatus call right after sees the new value.
                e.commit();
            }
        }
    }

    /**
     * Sets the status of the service and stores it to SharedPreferences. Use this method to set the
     * status.
     *
     * @param status the status
     */
    private void setStatus(PlaylistStatus status) {
        // Memory is updated before storage, so broadcasts built next already carry this status.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Saves the playlist to the given file.
     *
     * Sets the SAVING, SAVED and ERROR_SAVING statuses.
     *
     * @param playlist the playlist to save
     * @param fileName the file name
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty file name is rejected before any file is touched, and the error
        // broadcast carries ERROR_SAVING.
        if (playlist == null || fileName == null || fileName.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore == null) {
                // this.status is already set to PlaylistStatus.SAVING.
            } else {
                try {
                    // Only IOException is caught here; after a failure the status is ERROR_SAVING
                    // and an error broadcast follows.
                    playlistStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Sends a PLAYLIST_SAVED broadcast.
     *
     * @param fileName the saved file name
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends an ERROR broadcast.
     *
     * @param fileName
     * @param playlistId
     */
    private void broadcastError(String fileName, String playlistId) {
        // The status extra is read at send time, so callers must call setStatus before this.
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            i.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Loads a playlist from the given file.
     *
     * Sets the STALE, FRESH, NOT_FOUND and ERROR_LOADING statuses.
     *
     * @param fileName the file name
     * @param maxAgeMillis the maximum age of the file, 0 for no limit
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so a cancel from onStartCommand or onDestroy can reach the running
        // load.
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore == null) {
            // this.status is already set to PlaylistStatus.LOADING.
        } else {
            // FileNotFoundException is caught before IOException because it is a subclass;
            // swapping the catches would report NOT_FOUND as ERROR_LOADING.
            try {
                // Taken before the load so time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                // A cancelled load returns null without changing the status, which then stays
                // LOADING. A failed one returns null with ERROR_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // playlist = null
                    if (playlistStore.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with the one-day default, a file stamped 25 hours ago has age
                    // 90,000,000 > 86,400,000 and is STALE.
                    long age = now - playlistStore.timestamp;
                    // Value of 0 for maxAgeMillis means there is no max age limit.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        // A negative age means the timestamp lies in the future.
                        setStatus(PlaylistStatus.STALE);
                        // playlist = null
                    } else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Worker thread for the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first, so status stays LOADING if the load is cancelled or fails without a
                // more specific status.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty file name fails at once and never reaches loadPlaylist.
                if (fileName == null || fileName.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation wins over a loaded playlist: even a successful load is then
                    // reported as CANCELLED_LOADING.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // On success the status stays FRESH, as set by loadPlaylist.
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Not doing a setStatus here! All is fine and dandy.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, fileName);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        // The load failed; the broadcast carries the current status.
                        Intent i = new Intent();
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING, depending on where the
                        // load stopped.
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion only works on a playlist already in currentPlaylist, from a load or
                // setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist, unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    // Captured before building so error broadcasts can still name the playlist.
                    String playlistId = unexpandedPlaylist.id;
                    // Each resource id extra must name a string array; a missing extra gives 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off, but a null one passes and makes
                    // savePlaylist report ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(fileName) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancellation is checked both before and after building the playlist.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building so onStartCommand or onDestroy
                            // can cancel it midway.
                            this.playlistBuilder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id,
                                    unexpandedPlaylist.title);
                            if (this.playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId),
                                        titles = resources.getStringArray(titlesResId),
                                        descriptions = resources.getStringArray(descriptionsResId),
                                        trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the author, image, version and
                                // expiry of the unexpanded one.
                                playlistBuilder.author = unexpandedPlaylist.author;
                                playlistBuilder.artworkUrl = unexpandedPlaylist.artworkUrl;
                                playlistBuilder.version = unexpandedPlaylist.version;
                                playlistBuilder.expires = unexpandedPlaylist.expires;
                                playlist = playlistBuilder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            } else
                                playlist = null;
                        } else
                            playlist = null;
                    } else
                        playlist = null;

                    // A cancel that arrives during build() is caught here, after the build
                    // returns.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the unexpanded one as current.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                            // Saving happens after the EXPANDED broadcast, so receivers see
                            // EXPANDED before the status moves to SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(playlist, fileName);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist has been loaded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist makes savePlaylist report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Handles the cancelling of an ongoing playlist load or expand operation.
     *
     * @param intent the intent from user, containing the cancel action
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel must be handled here, on the main thread; onHandleIntent would only see it after
        // the running job finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Never reset on this instance; stopSelf below ends it, and a new instance starts with
            // false.
            this.cancelled = true;
            if (playlistStore != null) {
                playlistStore.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param service a "service"
     * @return true if status is EXPANDING, false otherwise
     */
    static boolean isExpanding(ContextWrapper service) {
        // Reads the stored status, so this reflects the last value written even after the service
        // has stopped.
        return getStatus(service) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param service a "service"
     * @return true if status is LOADING or EXPANDING, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper service) {
        PlaylistStatus status = getStatus(service);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param service a "service"
     * @return true if status is SAVING or EXPANDING, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper service) {
        PlaylistStatus status = getStatus(service);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an Intent for loading a playlist without an age limit.
     *
     * @param c the context
     * @param fileName the playlist file name
     * @return an Intent for starting this service
     */
    static Intent createLoadIntent(Context c, String fileName) {
        Intent result = new Intent(ACTION_LOAD, null, c, Audioplayer_1615645116_d5f9ac999e_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        // 0 means no age limit in loadPlaylist, so this load is never reported STALE.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
}
