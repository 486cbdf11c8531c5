/*
 * Keeps per-uri cache items in an access-ordered LinkedHashMap bounded by a capacity. Reads and
 * writes through getItem or obtain mark an item as recently used, and an insert past the capacity
 * evicts the eldest item and deletes its downloaded file. Getters and setters lock on the map
 * itself. Status changes are reported through statusCallback after the lock is released, while
 * evictions caused by the setters and mergeFrom report while it is held. writeTo and readFrom turn
 * the items into a JSON array and back, keeping their order.
 */
package com.garnotia.lagu_galau_romantis_offline;

import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached items of one cache snapshot, keyed by the song's uri. It holds at most its capacity;
 * past it the least recently used item is dropped and its file deleted, reported through the
 * DeleteCallback.
 */
public class AudioCacheMap {

    /**
     * Called after deleting an evicted item's file was tried; success is false when File.delete
     * failed.
     */
    public interface DeleteCallback {
        void onDelete(@NonNull String fromUri, @NonNull String toPath, boolean success);
    }

    /**
     * Its capacity is 0, so any item added to this shared map is evicted right after the put.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both callbacks are volatile and are read once into a local before use, so a swap by another
     * thread between the null check and the call cannot throw.
     */
    public volatile CacheListener.StatusCallback statusCallback;
    public volatile DeleteCallback deleteCallback;

    /**
     * Access order (the third constructor argument, true) makes get and put move a key to the end,
     * so iteration runs from least to most recently used.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // put calls this after inserting. With capacity 2, a third distinct key makes the
                // size 3, so the eldest is evicted and removed.
                if (size() <= capacity)
                    return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        // An item never marked cached, or one without a path, has no file, so it is dropped
        // silently with no callback.
        if (!item.cached || item.path.isEmpty())
            return;
        boolean success = new File(item.path).delete();
        DeleteCallback callback = deleteCallback;
        if (callback != null)
            callback.onDelete(key, item.path, success);
    }

    /**
     * Creates and inserts an empty item on first use. Callers hold the lock, and the put can evict
     * another key.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Adds the other map's items, which replace those of the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock and put under this one, so the two
        // locks are never held together. The CacheItem objects are shared rather than copied, and
        // the puts can evict this map's eldest items.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Unlike getItem, containsKey does not count as a use, so it leaves the eviction order
     * unchanged.
     */
    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    @NonNull
    public synchronized CacheItem getItem(String key) {
        // A missing key yields a fresh empty item that is not stored, so changes made to that item
        // are not kept; the setters store theirs through obtain.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            // An unchanged state returns before the callback, so listeners hear only real changes.
            if (item.state == state)
                return;
            item.state = state;
        }
        CacheListener.StatusCallback callback = statusCallback;
        if (callback != null)
            callback.onStatusChanged(key, state);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Progress and state are set under two separate locks, so another thread can see the new
     * progress with the old state.
     */
    public void setProgress(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    @NonNull
    public String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * Android points java.io.tmpdir at the app's cache directory.
     */
    @NonNull
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * Where the song of this uri is kept once downloaded.
     */
    @NonNull
    public String getFinalPath(String key) {
        // Prefixing the uri's hash in hex keeps apart two uris that end in the same file name. For
        // key "abc" the hash 96354 gives the prefix "17862_", and a negative hash gives eight hex
        // digits.
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + AudioCacheService.getFileName(key)).getAbsolutePath();
    }

    /**
     * Where a download of this uri is written.
     */
    @NonNull
    public String getTempPath(String key) {
        // The same name plus ".tmp", so a download is written beside its final file.
        return getFinalPath(key) + ".tmp";
    }

    /**
     * Writes the items to a snapshot file.
     */
    public void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Only building the JSON holds the lock; the file write happens after the lock is
            // released. The array follows iteration order, least recently used first.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path).put("cached", item.cached)
                            .put("state", item.state.name()).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a snapshot file into a new map of the service's capacity.
     *
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    public static AudioCacheMap readFrom(File file) throws IOException {
        // Thrown explicitly so that callers can tell a missing snapshot from a broken one;
        // AudioCacheLoader and AudioCacheUpdater branch on it.
        if (!file.exists())
            throw new FileNotFoundException(file.getPath());
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // Items are put in file order, so the saved usage order comes back. If the file
                // holds more entries than the capacity, the earliest ones are evicted while
                // reading, and their cached files are deleted.
                CacheItem item = map.obtain(json.getString("key"));
                item.path = json.getString("path");
                item.cached = json.getBoolean("cached");
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.progress = json.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A missing field, a wrong type or an unknown state name (valueOf throws
            // IllegalArgumentException) becomes an IOException, so a partly read map is never
            // returned.
            throw new IOException(e);
        }
        return map;
    }
}
