/*
 * Keeps one current map of cached audio items, plus a static registry of maps keyed by snapshot
 * filename, and hands the actual work to other services: FileDownloader fetches files,
 * AudioCacheLoader and AudioCacheSaver read and write snapshots, and AudioCacheUpdater records
 * downloads finished for a snapshot that is no longer current. Requests arrive as onStartCommand
 * actions or as direct calls on the bound service. Results come back as local broadcasts, handled
 * by four inner receivers that update item states, the pending download set and the foreground job
 * count, then re-broadcast to the app. Every item state change goes through statusForwarder and
 * stamps lastChangeTime; a save starts when the last foreground job ends and changes are newer
 * than the last save. The loadingFilename, savingFilename and pendingFilename fields block a
 * second load or save of a name already in flight, and let a finished save start a queued load.
 */
package com.garnotia.lagu_galau_romantis_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that keeps the map of cached audio files and coordinates
 * downloading, deleting, loading and saving of that cache.
 */
public class AudioCacheService extends Service implements CacheListener {

    /**
     * Used both for the channel created in onCreate and for the builder in getNotificationBuilder.
     * On Android O and later the two must match, or the download notification is not shown.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * STATUS_CHANGE carries the state's enum name in STATUS_EXTRA and the item key in FILE_EXTRA.
     * ALREADY_IN_CACHE is sent by startDownload when a cached file still exists.
     */
    private static final String STATUS_CHANGE_ACTION = "com.example.lagu_galau_romantis_offline.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ALREADY_IN_CACHE_ACTION = "com.example.lagu_galau_romantis_offline.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * These outgoing broadcasts carry the snapshot name in FILENAME_EXTRA.
     */
    private static final String LOADED_ACTION = "com.example.lagu_galau_romantis_offline.AudioCache.broadcast.LOADED";
    private static final String SAVED_ACTION = "com.example.lagu_galau_romantis_offline.AudioCache.broadcast.SAVED";
    private static final String CANCELLED_ACTION = "com.example.lagu_galau_romantis_offline.AudioCache.broadcast.CANCELLED";

    /**
     * These outgoing broadcasts carry the source uri in FROM_URI_EXTRA and the local file in
     * TO_PATH_EXTRA.
     */
    private static final String DOWNLOADING_ACTION = "com.example.lagu_galau_romantis_offline.AudioCache.broadcast.DOWNLOADING";
    private static final String DOWNLOADED_ACTION = "com.example.lagu_galau_romantis_offline.AudioCache.broadcast.DOWNLOADED";
    private static final String DELETED_ACTION = "com.example.lagu_galau_romantis_offline.AudioCache.broadcast.DELETED";

    /**
     * FILE_EXTRA is the uri for download and delete errors. For load, save and generic errors it
     * is empty. ERROR_MESSAGE_EXTRA is added only when a message exists.
     */
    private static final String ERROR_ACTION = "com.example.lagu_galau_romantis_offline.AudioCache.broadcast.ERROR";

    /**
     * CANCEL is sent to FileDownloader by cancelDownload. The other five are the downloader's
     * result broadcasts, all handled by FileDownloaderReceiver.
     */
    static final String DOWNLOADER_CANCEL_ACTION = "com.example.lagu_galau_romantis_offline.FileDownloader.action.CANCEL";
    static final String DOWNLOADER_DOWNLOADED_ACTION = "com.example.lagu_galau_romantis_offline.FileDownloader.broadcast.DOWNLOADED";
    static final String DOWNLOADER_DOWNLOADING_ACTION = "com.example.lagu_galau_romantis_offline.FileDownloader.broadcast.DOWNLOADING";
    static final String DOWNLOADER_PROGRESS_ACTION = "com.example.lagu_galau_romantis_offline.FileDownloader.broadcast.PROGRESS";
    static final String DOWNLOADER_CANCELLED_ACTION = "com.example.lagu_galau_romantis_offline.FileDownloader.broadcast.CANCELLED";
    static final String DOWNLOADER_ERROR_ACTION = "com.example.lagu_galau_romantis_offline.FileDownloader.broadcast.ERROR";

    /**
     * Each saver result carries FILENAME_EXTRA, which AudioCacheSaverReceiver compares with
     * savingFilename before acting on it.
     */
    static final String SAVER_SAVED_ACTION = "com.example.lagu_galau_romantis_offline.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED_ACTION = "com.example.lagu_galau_romantis_offline.AudioCacheSaver.broadcast.CANCELLED";
    static final String SAVER_ERROR_ACTION = "com.example.lagu_galau_romantis_offline.AudioCacheSaver.broadcast.ERROR";

    /**
     * Each loader result carries FILENAME_EXTRA. When MERGE_AND_DELETE_EXTRA is present, the
     * result belongs to a load started by queueLoad rather than loadCache.
     */
    static final String LOADER_LOADED_ACTION = "com.example.lagu_galau_romantis_offline.AudioCacheLoader.broadcast.LOADED";
    static final String LOADER_FILE_NOT_FOUND_ACTION = "com.example.lagu_galau_romantis_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED_ACTION = "com.example.lagu_galau_romantis_offline.AudioCacheLoader.broadcast.CANCELLED";
    static final String LOADER_ERROR_ACTION = "com.example.lagu_galau_romantis_offline.AudioCacheLoader.broadcast.ERROR";

    /**
     * Extras shared with the downloader, loader and saver intents and with their result
     * broadcasts.
     */
    static final String FROM_URI_EXTRA = "com.example.lagu_galau_romantis_offline.extra.FROM_URI";
    static final String TO_PATH_EXTRA = "com.example.lagu_galau_romantis_offline.extra.TO_PATH";
    static final String FILENAME_EXTRA = "com.example.lagu_galau_romantis_offline.extra.FILENAME";
    static final String TIMESTAMP_EXTRA = "com.example.lagu_galau_romantis_offline.extra.TIMESTAMP";

    /**
     * MERGE_AND_DELETE is set by queueLoad and read back from loader results. ONLY_IF_CHANGED
     * makes a SAVE_CACHE request skip the save when hasChanges is false.
     */
    private static final String MERGE_AND_DELETE_EXTRA = "com.example.lagu_galau_romantis_offline.extra.MERGE_AND_DELETE";
    private static final String ONLY_IF_CHANGED_EXTRA = "com.example.lagu_galau_romantis_offline.extra.ONLY_IF_CHANGED";

    static final String ERROR_MESSAGE_EXTRA = "com.example.lagu_galau_romantis_offline.extra.ERROR_MESSAGE";
    /**
     * Holds a PendingIntent that is sent once the download it rides with completes and
     * AUTOPLAY_EXTRA is true.
     */
    private static final String AUTOPLAY_INTENT_EXTRA = "com.example.lagu_galau_romantis_offline.extra.AUTOPLAY_INTENT";

    private static final String STATUS_EXTRA = "com.example.lagu_galau_romantis_offline.extra.STATUS";
    private static final String FILE_EXTRA = "com.example.lagu_galau_romantis_offline.extra.FILE";
    /**
     * Names the snapshot that was current when a download started. Result broadcasts carry it
     * back, so the receivers can tell current downloads from older ones.
     */
    private static final String AUDIO_CACHE_FILENAME_EXTRA = "com.example.lagu_galau_romantis_offline.extra.AUDIO_CACHE_FILENAME";
    private static final String AUTOPLAY_EXTRA = "com.example.lagu_galau_romantis_offline.extra.AUTOPLAY";
    /**
     * Read from START_DOWNLOAD requests. The intent that startDownload sends to FileDownloader
     * always carries false here.
     */
    private static final String OVERWRITE_EXTRA = "com.example.lagu_galau_romantis_offline.extra.OVERWRITE";
    static final String ACCEPT_HEADER_EXTRA = "com.example.lagu_galau_romantis_offline.extra.ACCEPT_HEADER";
    static final String UNACCEPTABLE_MIME_TYPES_EXTRA = "com.example.lagu_galau_romantis_offline.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Byte counts read as longs from downloader progress broadcasts. Both default to 0 when
     * absent.
     */
    static final String PROGRESS_BYTES_EXTRA = "com.example.lagu_galau_romantis_offline.extra.PROGRESS_BYTES";
    static final String TOTAL_BYTES_EXTRA = "com.example.lagu_galau_romantis_offline.extra.TOTAL_BYTES";

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM do nothing there beyond starting the
     * service.
     */
    private static final String START_DOWNLOAD_ACTION = "com.example.lagu_galau_romantis_offline.AudioCache.action.DOWNLOAD";
    private static final String START_ACTION = "com.example.lagu_galau_romantis_offline.AudioCache.action.START";
    private static final String SAVE_CACHE_ACTION = "com.example.lagu_galau_romantis_offline.AudioCache.action.SAVE_CACHE";
    private static final String LOAD_CACHE_ACTION = "com.example.lagu_galau_romantis_offline.AudioCache.action.LOAD_CACHE";
    private static final String SET_ITEM_ACTION = "com.example.lagu_galau_romantis_offline.AudioCache.action.SET_ITEM";
    private static final String DELETE_ACTION = "com.example.lagu_galau_romantis_offline.AudioCache.action.DELETE";

    /**
     * Registry of maps by snapshot filename, created lazily as a ConcurrentHashMap by registerMap.
     * Being static, it is shared by every instance of this service in the process.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Number of foreground jobs still open. startDownload adds one for each download it starts,
     * and the receivers release one per finished, cancelled or failed pending download.
     * releaseForeground never lets it go below zero.
     */
    private int foregroundCount;
    /**
     * hasChanges compares these two millisecond timestamps. Both start at 0, so a fresh service
     * reports no changes. A save counts from the time it started, kept in saveStartTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Name of the snapshot load started by loadCache and not yet answered. It is empty (after
     * onCreate) when no load is in flight.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or empty. startSave refuses a second save of this name until a
     * saver result clears it.
     */
    private String savingFilename;

    /**
     * Uris whose downloads this service is tracking. The field is null rather than empty once the
     * last uri is removed, so every reader checks it for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * When non-empty, the saver receiver loads this name after any accepted save result. loadCache
     * clears it when it starts that same name.
     */
    private String pendingFilename = "";
    /**
     * Snapshot name that cacheMap belongs to; empty until the first switchTo. New downloads are
     * tagged with it, and incoming results are compared against it.
     */
    private String currentFilename = "";

    /**
     * Optional outside listener, called after each status broadcast when not null.
     */
    private CacheListener.StatusCallback statusCallback;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so content text and progress set by earlier calls stay on it until
     * they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver is created and registered in onCreate and unregistered and nulled in
     * onDestroy. The null checks stop a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to every map this service adopts. Map-driven deletions are reported as DELETED on
     * success, or as ERROR with a message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(@NonNull String fromUri, @NonNull String toPath, boolean success) {
            if (success)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Built by the field initializer before onCreate runs, so callers have a map from the start.
     * onCreate replaces it only if it is null or the shared EMPTY map.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Set as statusCallback on each map the service adopts. Because every item state change goes
     * through here, any change hits markChanged, including changes made while a load is merged.
     */
    private CacheListener.StatusCallback statusForwarder = new CacheListener.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // Mark the cache as changed
            markChanged();

            // Broadcast the status change
            Intent intent = new Intent();
            intent.setAction(STATUS_CHANGE_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(STATUS_EXTRA, state.name());
            intent.putExtra(FILE_EXTRA, key);
            broadcastManager.sendBroadcast(intent);

            if (statusCallback != null)
                // Forward the status callback
                statusCallback.onStatusChanged(key, state);
        }
    };

    /**
     * Assigned in onCreate. All outgoing broadcasts and receiver registrations go through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Size given to each new AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Increase the number of foreground jobs and show the download notification
     *
     * @param notification The notification to use
     */
    private void startForegroundNotification(Notification notification) {
        // The counter goes up before startForeground. Every call reuses the same notification id,
        // so repeated calls update one notification rather than adding more.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Mark this cache as having changes
     */
    private void markChanged() {
        // Wall-clock milliseconds, compared against lastSaveTime by hasChanges.
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Used for downloads that finished for a snapshot other than the current one.
     * AudioCacheUpdater is told which snapshot, key and path to record, and its result arrives in
     * AudioCacheUpdaterReceiver. Any null or empty argument makes this return without doing
     * anything.
     */
    private void updateDownloaded(@Nullable String cacheFilename, @NonNull String uri, @NonNull String path, @Nullable Intent intent) {
        if (cacheFilename == null || cacheFilename.isEmpty() || uri == null || uri.isEmpty() || path == null || path.isEmpty()) return;
        Intent serviceIntent = new Intent(AudioCacheUpdaterReceiver.AUDIO_CACHE_UPDATER_SET_DOWNLOADED_ACTION, null, getApplicationContext(), AudioCacheUpdater.class);
        // Copies every extra of the downloader broadcast, such as the autoplay flag and
        // PendingIntent. The puts below then override same-named extras; the updater's
        // FILENAME_EXTRA has the same value as AUDIO_CACHE_FILENAME_EXTRA.
        if (intent != null)
            serviceIntent.putExtras(intent.getExtras());
        serviceIntent.putExtra(AudioCacheUpdaterReceiver.FILENAME_EXTRA, cacheFilename);
        serviceIntent.putExtra(AudioCacheUpdaterReceiver.KEY_EXTRA, uri);
        serviceIntent.putExtra(AudioCacheUpdaterReceiver.PATH_EXTRA, path);
        // On Android O and later a service started this way must call startForeground soon after
        // starting, so that duty falls on AudioCacheUpdater.
        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
    }

    /**
     * An empty name is ignored, and a null map removes the entry for that name. Registering a
     * second map under a name replaces the first.
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (cacheMap != null)
            cacheMaps.put(filename, cacheMap);
        else
            cacheMaps.remove(filename);
    }

    @Nullable
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, before any map is registered, or when the name
        // has no entry.
        return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Stores "notfound_" + filename = true in the private "AudioCacheService" preferences.
     * queueLoad checks this flag and skips the name from then on; no code here clears it. apply
     * writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor edit = preferences.edit();
        if (edit == null) return;
        edit.putBoolean("notfound_" + filename, true);
        edit.apply();
    }

    /**
     * The saver intent carries only the filename, so the map is registered under that name first.
     * A request is dropped while a save of the same name is in flight.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFilename)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        AudioCacheService.registerMap(filename, cacheMap);
        intent.putExtra(AudioCacheService.FILENAME_EXTRA, filename);
        savingFilename = filename;
        // Stamped before the saver starts, so any change made during the save gets a later time
        // and still counts after markSaved.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * For a filename without a registered map, a new empty map is registered and a load is
     * started; with reload, the map in use is registered instead, so its entries are kept. The
     * loaded result comes back through AudioCacheLoaderReceiver, which calls this again with
     * reload. With reload, entries of the map in use are merged into the registered map before it
     * becomes current.
     */
    private void switchCache(String filename, boolean reload) {
        AudioCacheMap targetMap = getCacheMap(filename);
        if (targetMap == null) {
            if (!reload || cacheMap == null)
                cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            // The forwarder is attached before the map is registered and loaded, so state changes
            // during the load also stamp lastChangeTime.
            cacheMap.statusCallback = statusForwarder;
            registerMap(filename, cacheMap);
            loadCache(filename);
        } else {
            targetMap.deleteCallback = deleteCallback;
            targetMap.statusCallback = statusForwarder;
            // The identity check stops a map from being merged into itself. This happens when the
            // loader result refers to the very map registered above.
            if (reload && cacheMap != null && targetMap != cacheMap)
                targetMap.mergeFrom(cacheMap);
            cacheMap = targetMap;
        }

        // Set last in both branches. FileDownloaderReceiver compares incoming cache filenames
        // against it, and new downloads are tagged with it.
        currentFilename = filename;
    }

    /**
     * Handles a queueLoad result: the current map is merged into the map loaded for filename,
     * which then becomes current under currentFilename. The snapshot file is deleted, the name
     * flagged not found, and its registry entry removed. Example: current "a", queueLoad("b")
     * leaves map B registered as "b". B gains A's items, the registry maps "a" to B, and "b" is
     * dropped. Returns false for an empty name, the current name, or no registered map.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) return false;

        AudioCacheMap targetMap = getCacheMap(filename);
        if (targetMap != null) {
            targetMap.deleteCallback = deleteCallback;
            targetMap.statusCallback = statusForwarder;

            if (targetMap != cacheMap && cacheMap != null)
                targetMap.mergeFrom(cacheMap);

            cacheMap = targetMap;
            // Re-registering under the current name replaces the old map, so a later save of
            // currentFilename writes the merged map.
            registerMap(currentFilename, cacheMap);

            // The merged snapshot file is no longer needed
            File file = getFileStreamPath(filename);
            String path = file.getAbsolutePath();
            if (file.exists()) {
                // The delete result is ignored. The name is flagged not found whether or not the
                // file could be removed.
                new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                    @Override
                    public void onResult(boolean success) {
                    }
                }).execute(path);
            }

            markNotFound(this, filename);

            if (filename != null && filename.length() > 0 && cacheMaps != null)
                cacheMaps.remove(filename);

            return true;
        }

        return false;
    }

    /**
     * Saves only the current map under currentFilename. With an empty currentFilename, startSave
     * drops the request.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    private void sendAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 1000, a save started at 2000, another change at 2500. After SAVED,
     * lastSaveTime is 2000, and 2500 > 2000 keeps hasChanges true.
     */
    private void markSaved() {
        lastSaveTime = saveStartTime;
    }

    /**
     * A strict comparison: a change stamped in the same millisecond the save started (5000 vs
     * 5000) counts as saved.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Always writes the current cacheMap under the given name. switchTo uses this to store the old
     * map under the old name before switching.
     */
    private void queueSave(String filename) {
        startSave(filename, cacheMap);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    /**
     * Accepts results only for savingFilename, so results for an earlier save that was replaced
     * are ignored. Only SAVED of the current snapshot calls markSaved, so after a cancelled or
     * failed save, or changes made while it ran, hasChanges stays true. Every accepted outcome
     * then loads pendingFilename if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SAVER_SAVED_ACTION.equals(action)) {
                String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
                if (saveFilename != null && saveFilename.equals(savingFilename)) {
                    // The check stops a save of a name already switched away from from marking the
                    // current map as saved, since saveStartTime belongs to that save.
                    if (saveFilename.equals(currentFilename))
                        markSaved();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.SAVED_ACTION);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(FILENAME_EXTRA, saveFilename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared in every accepted branch; otherwise startSave would keep refusing
                    // this name.
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (SAVER_CANCELLED_ACTION.equals(action)) {
                String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
                if (saveFilename != null && saveFilename.equals(savingFilename)) {
                    broadcastCancelled(saveFilename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (SAVER_ERROR_ACTION.equals(action)) {
                String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
                if (saveFilename != null && saveFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Results from loads started by queueLoad carry MERGE_AND_DELETE; they are merged into the
     * current cache, and their failures are ignored except FILE_NOT_FOUND. Results from loadCache
     * count only while the name is still current, or is the one loading. A LOADED result for a
     * name switched away from just clears loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (LOADER_LOADED_ACTION.equals(action)) {
                String loadFilename = intent.getStringExtra(FILENAME_EXTRA);
                if (loadFilename != null && loadFilename.length() > 0) {
                    // The merge path neither checks nor clears loadingFilename. It is independent
                    // of loads started by loadCache.
                    if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
                        if (mergeAndDelete(loadFilename)) {
                            // Marked changed only when the merge happened, so the merged map gets
                            // saved when the next save check runs.
                            markChanged();
                            broadcastLoaded(loadFilename);
                        }
                    } else if (loadFilename.equals(currentFilename)) {
                        // With reload, switchCache finds the map registered for this name and
                        // merges the map in use into it before adopting it.
                        switchCache(loadFilename, true);

                        if (loadFilename.equals(pendingFilename))
                            pendingFilename = "";

                        // Loading counts as a change, so the merged result is written back the
                        // next time saveIfChanged runs.
                        markChanged();
                        broadcastLoaded(loadFilename);
                        loadingFilename = "";
                    } else if (loadFilename.equals(loadingFilename))
                        loadingFilename = "";
                }
            } else if (LOADER_CANCELLED_ACTION.equals(action)) {
                String loadFilename = intent.getStringExtra(FILENAME_EXTRA);
                if (loadFilename != null && loadFilename.equals(loadingFilename)) {
                    broadcastCancelled(loadFilename);
                    loadingFilename = "";
                }
            } else if (LOADER_FILE_NOT_FOUND_ACTION.equals(action)) {
                String loadFilename = intent.getStringExtra(FILENAME_EXTRA);
                // For merge loads, the missing file is remembered so queueLoad stops trying this
                // name. No error is broadcast for it.
                if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false))
                    markNotFound(AudioCacheService.this, loadFilename);
                else if (loadFilename != null && loadFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if (LOADER_ERROR_ACTION.equals(action)) {
                String loadFilename = intent.getStringExtra(FILENAME_EXTRA);
                // Errors of merge loads are dropped silently. For regular loads, an error is
                // broadcast only when it is for the name currently loading.
                if (!intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false) && loadFilename != null && loadFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Each downloader result names the snapshot its download was started for. matchesCurrent is
     * true when that is the current snapshot; otherwise the result is still applied if the current
     * map holds the uri. A DOWNLOADED result for another snapshot is also forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA);
            boolean matchesCurrent = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if (DOWNLOADER_DOWNLOADING_ACTION.equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
                if (uri != null && uri.length() > 0 && (matchesCurrent || cacheMap.containsItem(uri))) {
                    // Notify that a downloading has started of a particular uri
                    String path = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
                    cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    // The uri becomes pending even if this service did not start the download, so
                    // its later result also releases a foreground job.
                    addPending(uri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(DOWNLOADING_ACTION);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(AudioCacheService.FROM_URI_EXTRA, uri);
                    downloadingIntent.putExtra(AudioCacheService.TO_PATH_EXTRA, path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if (DOWNLOADER_DOWNLOADED_ACTION.equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
                if (uri != null && uri.length() > 0) {
                    if (matchesCurrent || cacheMap.containsItem(uri)) {
                        // Notify that a downloading just completed of a particular uri
                        String path = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
                        cacheMap.setCached(uri, true);
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
                        if (autoplay) {
                            // send throws CanceledException when the PendingIntent was cancelled.
                            // It is swallowed so that the pending and foreground bookkeeping below
                            // still runs.
                            PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Failed autoplay
                                }
                            }
                        }

                        // Read before removePending, which would make isPending false.
                        boolean doRelease = matchesCurrent || isPending(uri);
                        removePending(uri);

                        broadcastDownloaded(uri, path);

                        if (doRelease)
                            releaseForeground();
                    }

                    // For a download tagged with another snapshot, the updater records it there as
                    // well. This runs even when the current map also held the uri and was updated
                    // above.
                    if (!matchesCurrent) {
                        String path = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
                        updateDownloaded(cacheFilename, uri, path, intent);
                    }
                }
            } else if (DOWNLOADER_PROGRESS_ACTION.equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
                if (uri != null && uri.length() > 0 && (matchesCurrent || cacheMap.containsItem(uri))) {
                    // Update the download progress notification
                    long progressLength = intent.getLongExtra(PROGRESS_BYTES_EXTRA, 0L);
                    long totalLength = intent.getLongExtra(TOTAL_BYTES_EXTRA, 0L);
                    String path = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
                    // The notification shows the last path segment, for example "song.mp3" from
                    // "/data/cache/song.mp3".
                    String title = (path != null) ? AudioCacheService.getFileName(path) : "";

                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) totalLength, (int) progressLength, false)
                            .build();
                    // Same id as the foreground notification, so the progress bar updates that
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if (DOWNLOADER_CANCELLED_ACTION.equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
                if (uri != null && uri.length() > 0 && (matchesCurrent || cacheMap.containsItem(uri))) {
                    cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);

                    // A foreground job is released only for downloads this service counts: tagged
                    // with the current snapshot, or still pending.
                    if (matchesCurrent || isPending(uri)) {
                        removePending(uri);
                        releaseForeground();
                    }
                }
            } else if (DOWNLOADER_ERROR_ACTION.equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
                if (uri != null && uri.length() > 0 && (matchesCurrent || cacheMap.containsItem(uri))) {
                    cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                    // A message from the downloader is passed on with the uri. Without one, the
                    // generic error with an empty FILE_EXTRA is sent.
                    String errorMessage = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ERROR_ACTION);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(ERROR_MESSAGE_EXTRA, errorMessage);
                        errorIntent.putExtra(FILE_EXTRA, uri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();

                    if (matchesCurrent || isPending(uri)) {
                        removePending(uri);
                        releaseForeground();
                    }
                }

            }
        }
    }

    /**
     * Lazily built and reused. startDownload resets the content text to "" but leaves any progress
     * bar from an earlier download on the builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Removing the last uri sets the set back to null, which isPending and addPending both handle.
     */
    private void removePending(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Mark one foreground job as completed
     */
    private void releaseForeground() {
        // Example: two started downloads raise the count to 2. The first result drops it to 1 and
        // the notification stays. The second drops it to 0, which runs saveIfChanged and removes
        // the notification.
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * A backslash is searched for only when the path has no slash. "/a/b/x.mp3" gives "x.mp3",
     * "C:\\d\\y.mp3" gives "y.mp3", "z.mp3" stays "z.mp3", and null gives "".
     */
    static String getFileName(String filePath) {
        if (filePath == null)
            return "";

        int index = filePath.lastIndexOf('/');
        if (index < 0)
            index = filePath.lastIndexOf('\\');

        if (index >= 0)
            filePath = filePath.substring(index + 1);

        return filePath;
    }

    private void addPending(String uri) {
        if (pendingDownloads == null) {
            // A missing set is created on first use; since it is a set, adding a uri twice keeps
            // one entry.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first: the receiver registrations below need it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialised here because startDownload later asks NetworkChecker.isConnected.
        NetworkChecker.init(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound. The notification stays hidden
            // on the lock screen, and badges, lights and vibration are all off.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

        cacheMap.statusCallback = statusForwarder;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(DOWNLOADER_DOWNLOADED_ACTION);
            intentFilter.addAction(DOWNLOADER_DOWNLOADING_ACTION);
            intentFilter.addAction(DOWNLOADER_PROGRESS_ACTION);
            intentFilter.addAction(DOWNLOADER_CANCELLED_ACTION);
            intentFilter.addAction(DOWNLOADER_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(SAVER_SAVED_ACTION);
            intentFilter.addAction(SAVER_CANCELLED_ACTION);
            intentFilter.addAction(SAVER_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Reset to "" so that equals checks against these names behave the same on a fresh
                // service.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(LOADER_LOADED_ACTION);
            intentFilter.addAction(LOADER_FILE_NOT_FOUND_ACTION);
            intentFilter.addAction(LOADER_CANCELLED_ACTION);
            intentFilter.addAction(LOADER_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioCacheUpdaterReceiver.AUDIO_CACHE_UPDATER_SAVED_ACTION);
            intentFilter.addAction(AudioCacheUpdaterReceiver.AUDIO_CACHE_UPDATER_CANCELLED_ACTION);
            intentFilter.addAction(AudioCacheUpdaterReceiver.AUDIO_CACHE_UPDATER_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so later broadcasts can no longer touch
        // this instance's fields.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache if needed and stop listening for callbacks
        saveIfChanged();

        // The save above starts after the receivers are unregistered, so this service does not see
        // its outcome. The maps may stay in the static registry after this service is gone, so
        // their callbacks are detached.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        if (cacheMaps != null)
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusCallback = null;
                map.deleteCallback = null;
            }

        // With the map gone, the public accessors return their empty defaults and the setters do
        // nothing.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null here. With START_NOT_STICKY the system does
        // not restart the service after it is killed unless start requests are still pending.
        String action = intent.getAction();
        if (action.equals(START_ACTION))
            ;
        else if (action.equals(SAVE_CACHE_ACTION)) {
            String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
            // An empty name falls back to the current snapshot. If both are empty, startSave drops
            // the request.
            if ((saveFilename == null || saveFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                saveFilename = currentFilename;

            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only while
            // hasChanges is true.
            if (!intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA, false) || hasChanges())
                queueSave(saveFilename);
        }
        else if (action.equals(LOAD_CACHE_ACTION)) {
            String loadFilename = intent.getStringExtra(FILENAME_EXTRA);
            if ((loadFilename == null || loadFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                loadFilename = currentFilename;

            // Loading the current name later leads, through the loader receiver, to
            // switchCache(name, true), merging the in-memory map into the loaded one.
            loadCache(loadFilename);
        }
        else if (action.equals(SET_ITEM_ACTION))
            ;
        else if (action.equals(START_DOWNLOAD_ACTION)) {
            String uri = intent.getStringExtra(FROM_URI_EXTRA);
            boolean overwrite = intent.getBooleanExtra(OVERWRITE_EXTRA, false);
            boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(DELETE_ACTION)) {
            String uri = intent.getStringExtra(FROM_URI_EXTRA);
            delete(uri);
        }

        return START_NOT_STICKY;
    }

    /**
     * loadingFilename is set before the loader starts, so a second request for the same name is
     * dropped until a result clears it. Unlike the saver, the loader is started with plain
     * startService.
     */
    final void loadCache(@Nullable String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        loadingFilename = filename;
        startService(intent);
        // Clearing pendingFilename here keeps the saver receiver from loading the same name a
        // second time.
        if (filename.equals(pendingFilename))
            pendingFilename = "";
    }

    /**
     * These setters delegate to the current map and do nothing after onDestroy.
     */
    public final void setProgress(@NonNull String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setProgress(@NonNull String key, int progress, @NonNull CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress, state);
        }
    }

    public final void setState(@NonNull String key, @NonNull CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    final void broadcastDownloaded(@NonNull String fromUri, @NonNull String toPath) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setCached(@NonNull String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * Returns true when the uri is already pending. Only a download that starts adds a foreground
     * job with its notification. Returns true
     * without downloading when the uri is cached and its file still exists, while a cached uri
     * whose file is gone is downloaded again. Returns false for a missing map, an empty uri or no
     * network.
     */
    public final boolean startDownload(@NonNull String uri, boolean overwrite, boolean autoplay, @Nullable PendingIntent autoplayIntent) {
        // Verify that the uri isn't already being downloaded
        if (isPending(uri))
            return true;

        // isPending above already handles a null uri, so a pending uri returns true before these
        // checks.
        if (cacheMap == null || uri == null || uri.length() <= 0)
            return false;

        // overwrite skips the cached check, so the file is downloaded again even if it exists.
        if (!overwrite && cacheMap.isCached(uri)) {
            String path = cacheMap.getPath(uri);
            File file = new File(path);
            if (file.exists()) {
                cacheMap.setState(uri, CacheItem.CacheState.READY);

                sendAlreadyInCache(uri, path);

                return true;
            }
        }
        // Without a network nothing is queued or counted, and the item keeps its previous state.
        if (!NetworkChecker.isConnected())
            return false;

        cacheMap.setState(uri, CacheItem.CacheState.QUEUED);

        // The result of mkdirs is ignored; it also returns false when the directory already
        // exists.
        File file = new File(cacheMap.getCacheDirectory());
        file.mkdirs();

        // The temporary path becomes the item's path before the download starts, and the
        // downloader is handed that same path.
        String path = cacheMap.getTempPath(uri);
        cacheMap.setPath(uri, path);

        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra(FROM_URI_EXTRA, uri);
        intent.putExtra(TO_PATH_EXTRA, cacheMap.getPath(uri));
        intent.putExtra(ACCEPT_HEADER_EXTRA, "audio/*");
        intent.putExtra(AUTOPLAY_EXTRA, autoplay);
        // The tag lets later results tell whether the cache was switched during the download.
        intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFilename);
        intent.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra(AUTOPLAY_INTENT_EXTRA, autoplayIntent);
        intent.putExtra(OVERWRITE_EXTRA, false);

        ArrayList<String> mimeList = new ArrayList<>();
        mimeList.add("text/html");
        intent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA, mimeList);

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Goes foreground and counts the job before starting the downloader, so the count is
        // already raised when its first result arrives.
        startForegroundNotification(notification);

        startService(intent);

        // Added after the downloader starts. The DOWNLOADING result adds the uri again, which the
        // set ignores.
        addPending(uri);

        return true;
    }

    /**
     * @return The location where this cache is stored on the device flash
     */
    @NonNull
    public final String getCacheDirectory() {
        // Returns "" after onDestroy has dropped the map.
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    final void broadcastDeleted(@NonNull String fromUri, @NonNull String toPath) {
        Intent intent = new Intent();
        intent.setAction(DELETED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE_EXTRA, used when no uri or message applies.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE_EXTRA, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Load a cache without ever switching to it
     * The load will happen in another service, and broadcast LOADED, ERROR, CANCELLED actions
     *
     * @param filename Cache snapshot filename
     */
    public final void queueLoad(@NonNull String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            // The flag is written by markNotFound after a merge or after a missing snapshot file.
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null)
                notFound = preferences.getBoolean("notfound_" + filename, false);

            // The file wasn't in the cache anymore, so don't bother trying to reload it
            if (notFound)
                return;

            // Don't bother loading the current context file
            if (filename.equals(currentFilename))
                return;

            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(FILENAME_EXTRA, filename);
            // The flag marks the result as a merge load. The loader receiver then calls
            // mergeAndDelete instead of switching caches, and loadingFilename is left untouched.
            intent.putExtra(MERGE_AND_DELETE_EXTRA, true);
            startService(intent);
        }
    }

    /**
     * Used for failed deletes, with a message naming the path that could not be removed.
     */
    final void broadcastErrorMessage(@NonNull String fromUri, @NonNull String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_MESSAGE_EXTRA, errorMessage);
        intent.putExtra(FILE_EXTRA, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switch to another cache
     * If you switch to the same cache, the file won't be reloaded
     * The cache will be merged with the current cache if appropriate
     * and if currentCache is not null, it will be queued for saving
     *
     * @param filename Cache snapshot filename
     */
    public final void switchTo(@NonNull String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // Don't do anything if we're currently in this cache
                if (filename.equals(currentFilename))
                    return;

                // Without a current context, switch and merge the current map into the target
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                // Save the existing cached map into the cache registry
                registerMap(currentFilename, cacheMap);

                // The old map is stored under the old name before switchCache(false) builds an
                // empty map for the new name, if none is registered. With no map at all, no save
                // is queued and only the switch happens.
                queueSave(currentFilename);
            }

            switchCache(filename, false);
        }
    }

    final boolean isPending(@Nullable String uri) {
        // Null-safe for both a missing set and a null uri.
        return this.pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Start a download of a file to local storage. Once the download is complete, a broadcast will be sent
     *
     * @param uri The source location of the file
     * @return Whether the download can be started or not
     */
    public final boolean download(@NonNull String uri) {
        // Defaults: no overwrite, no autoplay and no PendingIntent.
        return startDownload(uri, false, false, null);
    }

    /**
     * Only items in QUEUED or DOWNLOADING state get a cancel request; nothing local changes here.
     * The outcome arrives later as DOWNLOADER_CANCELLED or another downloader result.
     */
    public final void cancelDownload(@NonNull String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                // Cancel the download of that uri
                Intent intent = new Intent(AudioCacheService.DOWNLOADER_CANCEL_ACTION, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(AudioCacheService.FROM_URI_EXTRA, uri);
                intent.putExtra(AudioCacheService.TIMESTAMP_EXTRA, System.currentTimeMillis());
                intent.putExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA, currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Delete a file from the local cache and mark it as not cached in the cache map
     *
     * @param filename The source uri of the cached file
     * @return Whether the file was cached and its deletion was handled
     */
    public final boolean delete(@NonNull final String filename) {
        // Returns true for any cached uri, including one with an empty path for which nothing is
        // done.
        if (cacheMap != null && filename != null && filename.length() > 0 && cacheMap.isCached(filename)) {
            final String path = cacheMap.getPath(filename);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // An existing file is removed asynchronously, and the item is updated only in the
                // callback. A file already gone is marked not cached at once, and no DELETED
                // broadcast is sent.
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setCached(filename, false);
                                cacheMap.setState(filename, CacheItem.CacheState.READY);
                                broadcastDeleted(filename, path);
                            } else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cacheMap.setCached(filename, false);
                    cacheMap.setState(filename, CacheItem.CacheState.READY);
                }
            }
            return true;
        }

        return false;
    }

    @NonNull
    public final CacheItem getItem(@NonNull String key) {
        // With no map, an empty item and false or "" results are returned instead of null.
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(@NonNull String key) {
        return (cacheMap != null) ? cacheMap.containsItem(key) : false;
    }

    public final boolean isCached(@NonNull String key) {
        return (cacheMap != null) ? cacheMap.isCached(key) : false;
    }

    @NonNull
    public final String getPath(@NonNull String key) {
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }

    @NonNull
    public final String getFinalPath(@NonNull String key) {
        return (cacheMap != null) ? cacheMap.getFinalPath(key) : "";
    }

    final void broadcastLoaded(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction(LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles results of updateDownloaded, which are for snapshots other than the current one.
     * SAVED always broadcasts DOWNLOADED and sends the autoplay intent when asked. It also
     * releases a foreground job if the uri is still pending. CANCELLED and ERROR only release a
     * pending uri's job and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        static final String AUDIO_CACHE_UPDATER_CANCELLED_ACTION = "com.example.lagu_galau_romantis_offline.AudioCacheUpdater.broadcast.CANCELLED";
        static final String AUDIO_CACHE_UPDATER_SET_DOWNLOADED_ACTION = "com.example.lagu_galau_romantis_offline.AudioCacheUpdater.action.SET_DOWNLOADED";
        static final String AUDIO_CACHE_UPDATER_SAVED_ACTION = "com.example.lagu_galau_romantis_offline.AudioCacheUpdater.broadcast.SAVED";
        static final String AUDIO_CACHE_UPDATER_ERROR_ACTION = "com.example.lagu_galau_romantis_offline.AudioCacheUpdater.broadcast.ERROR";

        static final String FILENAME_EXTRA = "com.example.lagu_galau_romantis_offline.extra.AUDIO_CACHE_FILENAME";
        static final String KEY_EXTRA = "com.example.lagu_galau_romantis_offline.extra.KEY";
        static final String PATH_EXTRA = "com.example.lagu_galau_romantis_offline.extra.PATH";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (AudioCacheUpdaterReceiver.AUDIO_CACHE_UPDATER_SAVED_ACTION.equals(action)) {
                String uri = intent.getStringExtra(AudioCacheUpdaterReceiver.KEY_EXTRA);
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra(AudioCacheUpdaterReceiver.PATH_EXTRA);

                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.AUTOPLAY_EXTRA, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.AUTOPLAY_INTENT_EXTRA);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Failed autoplay
                            }
                        }
                    }

                    // Pending means the uri was counted by this service. Only then is a foreground
                    // job released; DOWNLOADED is broadcast either way.
                    boolean doRelease = isPending(uri);
                    if (doRelease) {
                        removePending(uri);

                        broadcastDownloaded(uri, path);

                        releaseForeground();
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if (AudioCacheUpdaterReceiver.AUDIO_CACHE_UPDATER_CANCELLED_ACTION.equals(action)) {
                String uri = intent.getStringExtra(AudioCacheUpdaterReceiver.KEY_EXTRA);
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePending(uri);

                        releaseForeground();
                    }
                }
            } else if (AudioCacheUpdaterReceiver.AUDIO_CACHE_UPDATER_ERROR_ACTION.equals(action)) {
                String uri = intent.getStringExtra(AudioCacheUpdaterReceiver.KEY_EXTRA);
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePending(uri);

                        releaseForeground();
                    }
                }
            }
        }
    }
}
