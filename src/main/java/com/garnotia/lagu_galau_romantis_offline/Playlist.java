/*
 * Playlist keeps nine metadata strings and a song list. PlaylistFile stores one playlist as UTF-8
 * JSON in a private app file, and PlaylistBuilder builds one from parallel arrays. Both nested
 * classes flip volatile started and finished flags so another thread can poll isPending and
 * isRunning. Cancellation is checked between lines, tracks or files, so a cancelled run leaves no
 * playlist behind. The METADATA keys pair with metadata() and setMetadata by position.
 */
package com.garnotia.lagu_galau_romantis_offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its songs.
 */
public class Playlist {
    public String id;
    public String title;
    public String author;
    public String description;
    public String artworkUrl;
    public String category;
    public String info;
    public String version;
    public String expires;
    /**
     * Collections.emptyList is immutable, so adding to the default list throws
     * UnsupportedOperationException. load and build replace it with an ArrayList first.
     */
    public List<AudioItem> tracks = Collections.emptyList();

    /**
     * Key i names values[i] in metadata() and setMetadata; for example, index 4 "artworkUrl" pairs
     * with artworkUrl. A new field must be added at the same position in all three.
     */
    private static final String[] METADATA = {"id", "title", "author", "description", "artworkUrl", "category", "info", "version", "expires"};

    private String[] metadata() {
        return new String[]{id, title, author, description, artworkUrl, category, info, version, expires};
    }

    /**
     * values needs at least nine entries, or an ArrayIndexOutOfBoundsException is thrown.
     */
    private void setMetadata(String[] values) {
        id = values[0];
        title = values[1];
        author = values[2];
        description = values[3];
        artworkUrl = values[4];
        category = values[5];
        info = values[6];
        version = values[7];
        expires = values[8];
    }

    /**
     * Saves a playlist to, and loads one from, a file in the app's files directory. It is pending
     * until load or save starts and running until it ends.
     */
    public static class PlaylistFile {

        public enum LoadCancelMode { CANCEL }

        /** Set to CANCEL to stop a running load. */
        public volatile LoadCancelMode cancelMode;
        /** Modification time of the loaded file. */
        public long timestamp;

        /**
         * volatile, so a thread polling isPending or isRunning sees the loading thread's writes.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private boolean failed;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when the file does not exist
         */
        public void load(Context context, String filename) throws IOException {
            // Set before the file is opened. A missing file throws FileNotFoundException out of
            // the resource line, and finally still marks the load finished while failed stays
            // false.
            started = true;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                // The timestamp is recorded even when parsing later fails or is cancelled.
                timestamp = context.getFileStreamPath(filename).lastModified();
                StringBuilder text = new StringBuilder();
                // A cancel stops reading mid-file. The partial text then usually fails to parse,
                // which the catch below does not count as a failure.
                for (String line; (line = reader.readLine()) != null && !isCancelled(); )
                    text.append(line).append('\n');
                JSONObject json = new JSONObject(text.toString());
                Playlist result = new Playlist();
                String[] values = new String[METADATA.length];
                for (int i = 0; i < METADATA.length; i++)
                    values[i] = json.optString(METADATA[i], null);
                result.setMetadata(values);
                // A missing or non-array "tracks" throws JSONException, so the load counts as
                // failed unless it was cancelled.
                JSONArray tracks = json.getJSONArray("tracks");
                result.tracks = new ArrayList<>();
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.optString("title", null), track.optString("location", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // A cancelled load leaves playlist as it was, which is null for a PlaylistFile
                // built with no playlist.
                if (!isCancelled())
                    playlist = result;
            } catch (JSONException e) {
                // A parse error during a cancelled load is not reported as a failure.
                failed = !isCancelled();
            } finally {
                finished = true;
            }
        }

        /**
         * Returns the loaded playlist, the one given to the constructor, or null.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            started = true;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                // Needs a playlist, from the constructor or an earlier load; otherwise playlist is
                // null here.
                String[] values = playlist.metadata();
                for (int i = 0; i < METADATA.length; i++)
                    json.put(METADATA[i], values[i]);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks)
                    tracks.put(new JSONObject().put("title", item.title).put("location", item.location)
                            .put("description", item.description).put("type", item.type));
                json.put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so that callers handle only IOException. finally still marks the save
                // finished.
                throw new IOException(e);
            } finally {
                finished = true;
            }
        }

        public boolean hasFailed() {
            return failed;
        }

        /**
         * A null cancelMode means not cancelled.
         */
        public boolean isCancelled() {
            return cancelMode == LoadCancelMode.CANCEL;
        }

        public boolean isPending() {
            return !started;
        }

        /**
         * True only between start and the finally block, including when an exception ends the run.
         */
        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Expands a playlist from arrays of song files, titles, descriptions and track types, one song
     * per entry. cancel() stops a running build.
     */
    public static class PlaylistBuilder {
        public String author;
        public String description;
        public String artworkUrl;
        public String category;
        public String info;
        public String version;
        public String expires;
        public String title;

        private final String id;
        /**
         * files starts empty, so build without addTracks gives an empty song list and never
         * touches the null arrays.
         */
        private String[] files = {}, titles, descriptions, trackTypes;
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The arrays are kept by reference. Each of the other three needs at least files.length
         * entries: with 3 files and 2 titles, build throws at i = 2.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * @return the playlist, or null when cancelled
         */
        public Playlist build() {
            started = true;
            try {
                Playlist playlist = new Playlist();
                // Takes the builder's fields as they are at build time; changes made afterwards do
                // not reach the playlist.
                playlist.setMetadata(new String[]{id, title, author, description, artworkUrl, category, info, version, expires});
                playlist.tracks = new ArrayList<>();
                for (int i = 0; i < files.length; i++) {
                    // Checked before each file, so with zero files a cancelled builder still
                    // returns an empty playlist, not null.
                    if (cancelled)
                        return null;
                    playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
                }
                return playlist;
            } finally {
                // Runs on a normal return, on a null return and on an exception.
                finished = true;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }
}
