/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. A load reads a playlist file, rejects it if it is older
 * than a maximum age, and publishes it as the static current playlist. An expand rebuilds the
 * current playlist with tracks from four string-array resources and may then save it; a save
 * writes the current playlist to a file. Load, expand and save record a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can follow progress through the
 * static helpers, and outcomes are announced by local broadcasts. A cancel intent takes effect in
 * onStartCommand, ahead of queued work.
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

public class AudioplayerPlaylistManager extends IntentService {

	private static Playlist currentPlaylist = null; // static, so it is kept across service instances until replaced

	private static final String ACTION_LOAD = "com.example.lagu_galau_romantis_offline.Audioplayer_1615645118_4fa26e5bfc.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.example.lagu_galau_romantis_offline.Audioplayer_1615645118_4fa26e5bfc.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.example.lagu_galau_romantis_offline.Audioplayer_1615645118_4fa26e5bfc.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.example.lagu_galau_romantis_offline.Audioplayer_1615645118_4fa26e5bfc.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME = "com.example.lagu_galau_romantis_offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.lagu_galau_romantis_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.example.lagu_galau_romantis_offline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.lagu_galau_romantis_offline.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.example.lagu_galau_romantis_offline.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.example.lagu_galau_romantis_offline.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.lagu_galau_romantis_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.lagu_galau_romantis_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.lagu_galau_romantis_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String BCAST_PLAYLIST_LOADED = "com.example.lagu_galau_romantis_offline.Audioplayer_1615645118_4fa26e5bfc.PlaylistManager.broadcast.PLAYLIST_LOADED"; // local broadcast only
	static final String BCAST_PLAYLIST_NOT_LOADED = "com.example.lagu_galau_romantis_offline.Audioplayer_1615645118_4fa26e5bfc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; // local broadcast only
	static final String BCAST_PLAYLIST_EXPANDED = "com.example.lagu_galau_romantis_offline.Audioplayer_1615645118_4fa26e5bfc.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; // local broadcast only
	private static final String BCAST_PLAYLIST_SAVED = "com.example.lagu_galau_romantis_offline.Audioplayer_1615645118_4fa26e5bfc.PlaylistManager.broadcast.PLAYLIST_SAVED"; // local broadcast only
	private static final String BCAST_ERROR = "com.example.lagu_galau_romantis_offline.Audioplayer_1615645118_4fa26e5bfc.PlaylistManager.broadcast.ERROR"; // local broadcast only

	/**
	 * Applies only when a load intent carries no max-age extra; createLoadIntent always sets 0,
	 * which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 1 day

	private LocalBroadcastManager broadcastManager; // assigned in onCreate()

	private volatile Playlist.PlaylistFile playlistLoader = null; // volatile because it is cancelled from onDestroy/onStartCommand
	private volatile Playlist.PlaylistBuilder playlistExpander = null; // volatile because it is cancelled from onDestroy/onStartCommand

	private volatile boolean cancelled = false; // flagged by cancel, checked by load/expand to determine whether to continue

	private static final String PREFS_PLAYLIST_MANAGER = "com.example.lagu_galau_romantis_offline.Audioplayer_1615645118_4fa26e5bfc.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, and onDestroy reads it to leave a running save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Gives other code the name of the same preferences file that persistStatus writes and
	 * readStatus reads.
	 */
	public static String getPreferencesName() {
		return PREFS_PLAYLIST_MANAGER;
	}

	public AudioplayerPlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1615645118_4fa26e5bfc_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before any intent is handled, since every broadcast below goes through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save also runs through playlistLoader, so while the status is SAVING the write is left
		// to finish; otherwise a running or pending load is told to cancel through its cancelMode.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
			this.playlistLoader.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, before queued work, so a cancel reaches a
		// load or expand already running on the worker thread; the flag stays set for the rest of
		// this service instance.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the persisted status, so it works from any component without a service instance; it
	 * gives UNKNOWN when nothing is stored, and a stored name matching no PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * The current playlist is shared by all components; onHandleIntent replaces it after a
	 * successful load or expand and uses it as the source for expand and save.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the built playlist, or null with the status telling why: ERROR_LOADING, NOT_FOUND or
	 * STALE. On cancellation it returns null and leaves the status as LOADING for the caller to
	 * replace. On success it sets FRESH and notifies AudioService before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) { // synchronous; onHandleIntent already runs on the worker thread
		Playlist result = null;
		this.playlistLoader = new Playlist.PlaylistFile();
		if (this.playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from when the request began.
				long start = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				// A failure without an exception returns null with status ERROR_LOADING.
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) { // cancelled or failed
					if (this.playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				} else {
					// check maxAge only if not cancelled
					long age = start - this.playlistLoader.timestamp;
					// Example: with maxAge 86400000 and a file stamped 90000000 ms before start,
					// age is 90000000, so the result is STALE; a timestamp later than start gives
					// a negative age, also STALE; a maxAge of 0 skips the check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = this.playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException notFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * The field and the preferences are updated together, so the instance and the static readers
	 * agree.
	 */
	private void setStatus(PlaylistStatus stat) {
		this.status = stat;
		persistStatus(PREF_STATUS, stat);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus callers already see the new status
				// when the following broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * These checks read the persisted status rather than the field, so callers need no service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the current status name, so callers set the failure status first; the filename and
	 * playlist id are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast, and no file is written.
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in playlistLoader while the status is already SAVING, which keeps onDestroy
			// from cancelling this write.
			this.playlistLoader = new Playlist.PlaylistFile(playlistToSave);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread for one intent at a time; a null intent is
		// ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any checks, so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist result = loadPlaylist(filename, maxAge);
					// Cancellation wins over a loaded result: the status becomes CANCELLED_LOADING
					// even if loadPlaylist had set FRESH, and an error broadcast replaces the
					// loaded one.
					if (this.cancelled ||
							(this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
							(this.playlistExpander != null && this.playlistExpander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast, so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = result;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					} else {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// Expands whatever playlist is current when this intent is handled, not when it
				// was sent.
				Playlist playlistToExpand = currentPlaylist;
				boolean saveAfterExpanding = false;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// below are for saving
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the boolean extra and is not enabled for an empty
					// filename.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Checked before any resources are read, so a cancel that arrived earlier
					// stops the expansion at once.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							this.playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (this.playlistExpander != null) {
								// The four arrays go to addTracks together; each resource id is 0
								// when its extra is absent.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// the expanded playlist inherits these properties of the original
								this.playlistExpander.author = playlistToExpand.author;
								this.playlistExpander.artworkUrl = playlistToExpand.artworkUrl;
								this.playlistExpander.description = playlistToExpand.description;
								this.playlistExpander.category = playlistToExpand.category;
								result = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel during addTracks or build shows up here and takes priority over any
					// result.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told and currentPlaylist is replaced before the
						// broadcast, and a requested save runs after both, writing the expanded
						// playlist.
						AudioService.onPlaylistExpanded(result);
						Intent intentExpanded = new Intent();
						intentExpanded.setAction(BCAST_PLAYLIST_EXPANDED);
						intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						intentExpanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
						this.broadcastManager.sendBroadcast(intentExpanded);
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at this point; savePlaylist sets SAVING again
				// and handles a null playlist or filename.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) { // cancellation is handled in onStartCommand
			}
		}
	}
}
