/*
 * Runs playlist load, expand and save jobs on an IntentService worker queue, reports each result
 * through local broadcasts, and records a status in SharedPreferences. A load reads a playlist
 * file and rejects it as STALE when it is older than a max age. Otherwise it hands the playlist to
 * AudioService and stores it as the static current playlist. An expand builds a new playlist from
 * the current one plus four string-array resources and can save it afterwards; a save writes out
 * the current playlist. Every step goes through setStatus, which updates the volatile field that
 * broadcasts copy and persists the name that the static status queries read. Cancel intents are
 * caught in onStartCommand on the main thread, which flags the in-flight loader or expander for
 * the worker to check.
 */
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
 * IntentService handles one intent at a time on a single worker thread, so load, expand and save
 * jobs never overlap, while onStartCommand and onDestroy run on the main thread.
 */
public class Audioplayer_1615645120_8ad362dfef_PlaylistManager extends IntentService {
/**
 * Every action and broadcast name is built on this prefix, which getActionPrefix returns.
 */
private static final String ACTION_PREFIX = "com.garnotia.lagu_galau_romantis_offline.Audioplayer_1615645120_8ad362dfef.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * These go out through LocalBroadcastManager, so only receivers inside this app's process get
	 * them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_MANAGER_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.garnotia.lagu_galau_romantis_offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.garnotia.lagu_galau_romantis_offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garnotia.lagu_galau_romantis_offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garnotia.lagu_galau_romantis_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garnotia.lagu_galau_romantis_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garnotia.lagu_galau_romantis_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garnotia.lagu_galau_romantis_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.garnotia.lagu_galau_romantis_offline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.garnotia.lagu_galau_romantis_offline.PlaylistManager.extra.STATUS";
	/**
	 * Key under which setStatus stores the enum name, in the same private preferences file that
	 * getStatus reads.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Shared by every service instance and by the static getter and setter; a successful load or
	 * expand replaces it, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the worker thread but read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist reuses the loader field for its save job.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;

	// Local Broadcast Manager
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1615645120_8ad362dfef_PlaylistManager() {
		super("Audioplayer_1615645120_8ad362dfef_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1615645120_8ad362dfef_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or the load was cancelled,
	 * leaving the reason in status for the NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before loading so that the time spent reading does not count toward the
				// file's age.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader is cancelled, null is returned and the status stays whatever the
				// caller last set. If it reports an error, the status becomes ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = startTime - loader.timestamp;
					// Example: with maxAge 86,400,000 ms, a file timestamped 90,000,000 ms before
					// startTime is STALE; a timestamp later than startTime gives a negative age
					// and is STALE too.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Send playlist information to AudioService unless there was an error or the task was cancelled
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe) {
				// A missing file is kept apart from other read errors so that receivers can tell
				// NOT_FOUND from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted value rather than a field, so code without the service instance can
	 * query it; with nothing stored the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.garnotia.lagu_galau_romantis_offline.Audioplayer_1615645120_8ad362dfef.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, as when nothing is current yet, or a null or empty filename fails
		// without touching storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is stored before the broadcast so that a receiver calling getStatus
					// already sees it.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Callers must set the status before calling broadcastError, because it copies this field into
	 * its intent.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus stat) {
		SharedPreferences prefs = getSharedPreferences("com.garnotia.lagu_galau_romantis_offline.Audioplayer_1615645120_8ad362dfef.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, stat.name());
				// commit writes synchronously, so a getStatus call made right after returns the
				// new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any intent is handled; every broadcast helper relies on this being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the save job, so it is not switched to cancel mode
		// then; a pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first so that isLoadingOrExpanding reports true for the whole job.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 × 3600 × 1000 = 86,400,000 ms applies only when the extra is
				// absent; createLoadIntent always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					// Checked after loading because a cancel arrives on the main thread; once
					// flagged, even a successfully built playlist is discarded and
					// CANCELLED_LOADING is broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						final Intent bcast = new Intent();
						bcast.setAction(ACTION_PLAYLIST_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so that receivers calling getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						bcast.putExtra(EXTRA_FILENAME, filename);
						bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcast);
					}
					else {
						final Intent bcast = new Intent();
						bcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						bcast.putExtra(EXTRA_STATUS, status.name());
						bcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Builds on whatever an earlier load, expand or setCurrentPlaylist stored; without
				// one, it fails at once.
				Playlist basePlaylist = Audioplayer_1615645120_8ad362dfef_PlaylistManager.currentPlaylist;
				String basePlaylistId = basePlaylist != null ? basePlaylist.id : null;
				Playlist expandedPlaylist = null;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}
				// Each ID names a string-array resource; the four arrays are passed to addTracks
				// together, along with the base playlist's metadata.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off, but a null filename with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else if (basePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
						if (this.expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							this.expander.author = basePlaylist.author;
							this.expander.info = basePlaylist.info;
							this.expander.description = basePlaylist.description;
							this.expander.artworkUrl = basePlaylist.artworkUrl;
							expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel from onStartCommand or onDestroy can land while the build is running,
				// so it is reported as CANCELLED_EXPANDING whatever build returned.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					final Intent bcast = new Intent();
					bcast.setAction(ACTION_PLAYLIST_EXPANDED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The base playlist is replaced only after a successful build; an optional
					// save then writes this expanded playlist, moving status from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					currentPlaylist = expandedPlaylist;
					bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(bcast);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current when this intent is dequeued, so a SAVE queued behind
				// a successful LOAD writes the loaded playlist.
				savePlaylist(Audioplayer_1615645120_8ad362dfef_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand
				;
			}
		}
	}

	/**
	 * Handles cancel requests as soon as they arrive instead of queueing them: running operations are flagged
	 * as cancelled so onHandleIntent can check for it, and the service is asked to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flags are set before stopSelf so that the worker sees them as soon as its
				// current call returns.
				cancelled = true;
				if (loader != null)
					loader.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
