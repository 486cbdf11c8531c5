/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step's phase is written to SharedPreferences
 * under the key "STATUS", so other components can read it through the static helpers. A load reads
 * a file through Playlist.PlaylistFile and checks its age, then publishes the result in the static
 * sharedPlaylist. An expand builds a fuller Playlist from four string-array resources on top of
 * that shared playlist, and can then save it; a save writes whatever is shared to a file. A cancel
 * is caught in onStartCommand on the main thread, because queued intents would otherwise wait
 * behind the request that is running.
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

public class Audioplayer_1615645123_16e68f20d9_PlaylistManager extends IntentService
{
    /**
     * Actions and broadcast names are built from PACKAGE_PREFIX and extra keys from EXTRA_PREFIX,
     * so senders and receivers must use these constants rather than retyping the strings.
     */
    static final String PACKAGE_PREFIX	    = "com.example.lagu_galau_romantis_offline.Audioplayer_1615645123_16e68f20d9.PlaylistManager.";
    static final String EXTRA_PREFIX	    = "com.example.lagu_galau_romantis_offline.PlaylistManager.";
    /**
     * Name of the preferences file that setStatus writes and readStatus reads; both sides must use
     * the same name to see the same status.
     */
    static final String PREFS_NAME	    = "com.example.lagu_galau_romantis_offline.Audioplayer_1615645123_16e68f20d9.PlaylistManager";

    static final String FILENAME_EXTRA	    = Audioplayer_1615645123_16e68f20d9_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME";

    static final String FILES_RES_ID_EXTRA  = Audioplayer_1615645123_16e68f20d9_PlaylistManager.EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String STATUS_EXTRA	    = Audioplayer_1615645123_16e68f20d9_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";
    static final String SAVE_AFTER_EXPANDING_EXTRA = Audioplayer_1615645123_16e68f20d9_PlaylistManager.EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String DESCRIPTIONS_RES_ID_EXTRA = Audioplayer_1615645123_16e68f20d9_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    static final String TITLES_RES_ID_EXTRA = Audioplayer_1615645123_16e68f20d9_PlaylistManager.EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA = Audioplayer_1615645123_16e68f20d9_PlaylistManager.EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Volatile because loadPlaylist and savePlaylist replace it on the worker thread, while
     * onStartCommand and onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    static final String MAX_AGE_MILLISECS_EXTRA = Audioplayer_1615645123_16e68f20d9_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String PLAYLIST_ID_EXTRA   = Audioplayer_1615645123_16e68f20d9_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String ACTION_LOAD	 = Audioplayer_1615645123_16e68f20d9_PlaylistManager.PACKAGE_PREFIX + "action.LOAD";

    static final String ACTION_EXPAND	 = Audioplayer_1615645123_16e68f20d9_PlaylistManager.PACKAGE_PREFIX + "action.EXPAND";

    static final String ACTION_SAVE     = Audioplayer_1615645123_16e68f20d9_PlaylistManager.PACKAGE_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL   = Audioplayer_1615645123_16e68f20d9_PlaylistManager.PACKAGE_PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED   = Audioplayer_1615645123_16e68f20d9_PlaylistManager.PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = Audioplayer_1615645123_16e68f20d9_PlaylistManager.PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = Audioplayer_1615645123_16e68f20d9_PlaylistManager.PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = Audioplayer_1615645123_16e68f20d9_PlaylistManager.PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = Audioplayer_1615645123_16e68f20d9_PlaylistManager.PACKAGE_PREFIX + "broadcast.ERROR";
    /**
     * Written on the worker thread during expand and cancelled from the main thread, which is why
     * it is volatile like playlistFile.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * In-memory copy of the phase, kept in step with the preferences file by setStatus; its name
     * is sent in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status =      		PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand and never reset, so every later load or expand handled by this
     * same instance is reported as cancelled.
     */
    private  volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static hand-off point between this service and other components: a successful load or expand
     * fills it, and expand and save read it.
     */
    private static Playlist sharedPlaylist;

    public Audioplayer_1615645123_16e68f20d9_PlaylistManager()
    {
	// IntentService uses this name for its worker thread.
	super(Audioplayer_1615645123_16e68f20d9_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() 
    {
	super.onCreate();
	// Every broadcast helper uses this manager, so onCreate must run before any intent is handled;
	// LocalBroadcastManager keeps the broadcasts inside the process.
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() 
    {
	// A pending or running file operation is cancelled unless the phase is SAVING, so a file write
	// in progress is left to finish; the builder below is cancelled in either case.
	if (status != PlaylistStatus.SAVING)
	{
	    if ( (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()) )
	    {
	        playlistFile.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
	    }
	}
	if ( (playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isPending()) )
	{
	    playlistBuilder.cancel();
	}
	super.onDestroy();
    }

    /**
     * Puts a max age of 0, which loadPlaylist treats as "accept any age"; load intents built
     * without this extra fall back to the one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
		Intent intent = new Intent(Audioplayer_1615645123_16e68f20d9_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1615645123_16e68f20d9_PlaylistManager.class);
		intent.putExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.FILENAME_EXTRA, playlistFilename);
		intent.putExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);

		return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
		if (intent != null)
		{
			String action = intent.getAction();

			if (Audioplayer_1615645123_16e68f20d9_PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String playlistFilename = intent.getStringExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.FILENAME_EXTRA);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 86400000L);
				// A null or empty filename skips loading and ends in ERROR_LOADING with an error
				// broadcast.
				if ( (playlistFilename != null) && (!"".equals(playlistFilename)) )
				{
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

					// Cancellation is checked only after loadPlaylist returns, and any of these
					// three sources outranks the result, even a non-null playlist; the error
					// broadcast then carries CANCELLED_LOADING.
					if ( (cancelled) ||
						((playlistFile != null) && (playlistFile.isCancelled())) ||
						((playlistBuilder != null) && (playlistBuilder.isCancelled())) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else
					{
					// A null playlist leaves the status that loadPlaylist set (STALE, NOT_FOUND or
					// ERROR_LOADING), and the not-loaded broadcast passes it on so receivers can
					// tell a stale file from a missing one.
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audioplayer_1615645123_16e68f20d9_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The shared playlist is set before the broadcast is sent, because the
						// broadcast carries only the filename and id; receivers fetch the playlist
						// itself through getSharedPlaylist.
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.FILENAME_EXTRA, playlistFilename);
						broadcastIntent.putExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audioplayer_1615645123_16e68f20d9_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.STATUS_EXTRA, status.name());
						broadcastIntent.putExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.FILENAME_EXTRA, playlistFilename);
						broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}
			else if (Audioplayer_1615645123_16e68f20d9_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				// Expanding needs a playlist shared by an earlier load or by setSharedPlaylist;
				// without one the request ends in ERROR_EXPANDING with neither a filename nor an
				// id.
				Playlist originalPlaylist = getSharedPlaylist();
				if (originalPlaylist != null)
				{
					String playlistId = originalPlaylist.id;

					// Each resource id falls back to 0 when its extra is missing, so the caller
					// must supply all four ids.
					int filesResId = intent.getIntExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
					int descsResId = intent.getIntExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);

					String filename = intent.getStringExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.FILENAME_EXTRA);
					// Saving after the expand happens only when the caller asked for it and the
					// filename is not the empty string.
					boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, false) : false;

					// A cancel that arrived before this point stops the request before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else
					{
						if (originalPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The builder starts from the original id and title, and the
								// author, description and artwork URL are copied over, so the
								// expanded playlist keeps the original's metadata.
								playlistBuilder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
								if (playlistBuilder != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									playlistBuilder.title = originalPlaylist.title;
									playlistBuilder.author = originalPlaylist.author;
									playlistBuilder.description = originalPlaylist.description;
									playlistBuilder.artworkUrl = originalPlaylist.artworkUrl;

									expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();

								}
							}
						}
					}


					// A builder cancelled during build() by onStartCommand or onDestroy outranks
					// any result that build() returned.
					if( (playlistBuilder != null) && (playlistBuilder.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told about the expanded playlist before the broadcast
						// goes out and before the shared reference is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audioplayer_1615645123_16e68f20d9_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replacing the shared playlist means a later SAVE request writes the
						// expanded version.
						sharedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.PLAYLIST_ID_EXTRA, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						// The save runs on the same worker thread, so its SAVED or ERROR_SAVING
						// status and broadcast always come after the EXPANDED ones.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audioplayer_1615645123_16e68f20d9_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// Writes whatever sharedPlaylist holds at this moment; savePlaylist turns a null
				// playlist or a missing filename into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String playlistFilename = intent.getStringExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.FILENAME_EXTRA);
				savePlaylist(getSharedPlaylist(), playlistFilename);
			}
			else if (Audioplayer_1615645123_16e68f20d9_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		// onStartCommand runs on the main thread before the intent is queued, so the cancel takes
		// effect at once instead of waiting for the worker thread. The intent is still passed on
		// to super and later reaches onHandleIntent, where it does nothing.
		if ( (intent != null) && (Audioplayer_1615645123_16e68f20d9_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) )
		{
			cancelled = true;

			if ( (playlistFile != null) )
			{
				playlistFile.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
			}
			if ( (playlistBuilder != null) )
			{
				playlistBuilder.cancel();
			}

			// stopSelf() with no start id asks the whole service to stop, not only this request;
			// onDestroy then repeats the cancellation.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so any component can read the last saved phase without an instance; returns UNKNOWN
     * when nothing has been saved yet. Only enum names are ever written under this key, which
     * valueOf needs.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences stateRepo = context.getSharedPreferences(Audioplayer_1615645123_16e68f20d9_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if ((stateRepo != null) && (stateRepo.contains("STATUS")))
		{
			status = PlaylistStatus.valueOf(stateRepo.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
    }


    /**
     * Each call creates a new PlaylistFile and keeps it in the field, so a cancel from the main
     * thread can reach the load in progress.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
		Playlist playlist = null;
	
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before the load starts. For example, a 1-day limit (86400000)
				// and a file saved 2 hours earlier give an age of 7200000, so the file is FRESH. A
				// timestamp later than this time gives a negative age, so the file is STALE.
				long loadingTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled file that did not fail gets no status here; the status stays LOADING
				// and the caller reports the cancellation.
				if ( (!playlistFile.isCancelled()) && (!playlistFile.hasFailed()) )
				{
					long age = loadingTime - playlistFile.timestamp;
					// A limit of 0 or less turns off the age check.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
					{
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the load here, before the caller sends its LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename)
    {
		if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
		else
		{
			// SAVING is set here as well because the expand path calls this method without going
			// through the SAVE branch; while the phase is SAVING, onDestroy leaves playlistFile
			// alone.
			setStatus(PlaylistStatus.SAVING);

			// Replaces the playlistFile field, so a later cancel or onDestroy acts on this save
			// and not on an earlier load.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null)
			{
				try
				{
                    playlistFile.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilename);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}

    }

    static public String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE request works on.
     */
    static void setSharedPlaylist(Playlist playlist) {
	sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
	return sharedPlaylist;
    }

    /**
     * commit() writes to storage before returning, so the new phase is already stored when the
     * broadcast that follows it is sent.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
	    SharedPreferences stateRepo = getSharedPreferences(Audioplayer_1615645123_16e68f20d9_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
	    if (stateRepo != null)
	    {
		    SharedPreferences.Editor stateRepoEditor = stateRepo.edit();
		    if (stateRepoEditor != null)
		    {
			    stateRepoEditor.putString(key, status.name());
			    stateRepoEditor.commit();
		    }
	    }
    }

    /**
     * These checks read the stored status rather than the field, so they work from any component
     * without an instance of the service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
		PlaylistStatus status = readStatus(context);
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
	PlaylistStatus status = readStatus(context);
	return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }

    /**
     * The status name is always included, so receivers can tell which phase failed; the filename
     * and id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {	
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1615645123_16e68f20d9_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.STATUS_EXTRA, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.FILENAME_EXTRA, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1615645123_16e68f20d9_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(Audioplayer_1615645123_16e68f20d9_PlaylistManager.FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Every caller sets the status before broadcasting, which matters because the broadcasts read
	 * this field.
	 */
	private void setStatus(PlaylistStatus status)
	{
	    this.status = status;
	    saveStatus("STATUS", status);
	}
}
