package com.evririx.surahalwaqia;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of an audio screen with the playing order and modes. A playlist is built by a
 * PlaylistExpander from the track resource arrays and kept between launches in a PlaylistFile.
 * Its name is the assets folder its asset tracks lie in, so a copy made from id and name alone
 * still opens them.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String title;
    public String description;
    public String subtitle;
    public String category;
    public String source;
    public String folder;
    public int version;
    public long lastModified;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Null until dealt. When set, it holds each track index once, in playing order.
     */
    public ArrayList<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State state = AudioService.State.Stopped;
    /**
     * -1 means no track is current.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist a loaded file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist loaded = file.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        description = loaded.description;
        subtitle = loaded.subtitle;
        category = loaded.category;
        source = loaded.source;
        folder = loaded.folder;
        version = loaded.version;
        lastModified = loaded.lastModified;
        // The loaded lists are taken as they are, not copied. state is not loaded and stays
        // Stopped.
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        // This is not checked against the item count. An out-of-range index makes getCurrentItem
        // return null.
        currentIndex = loaded.currentIndex;
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Playlists are read whole by PlaylistFile, so nothing is left to load here.
     */
    public static void ensureLoaded() {
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * A track's key in the audio cache is its path.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.path : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The index is not checked. Any value outside 0..size()-1 acts as no current track.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track that plays after the current one. At the end of a track (AUTOMATIC) a
     * playlist repeating one track keeps it current, so it plays again. False when nothing follows.
     */
    public boolean next(AdvanceType type) {
        // A manual next ignores ONE_TRACK and moves on as usual.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        return step(1);
    }

    /**
     * Moves to the track that plays before the current one. False when nothing comes before it.
     */
    public boolean previous() {
        return step(-1);
    }

    /**
     * Deals a new random order of all tracks, the current one first, so that shuffling while a
     * track plays still leaves every other track to come.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentIndex)) {
            // For example, order [2, 0, 1] with current index 1 becomes [1, 0, 2].
            Collections.swap(shuffleOrder, 0, shuffleOrder.indexOf(currentIndex));
        }
    }

    /**
     * Moves the current index by delta places in the playing order: shuffleOrder while shuffling
     * (dealt first when missing or made for other tracks), the list order otherwise. Past either
     * end it wraps when all tracks repeat and otherwise stays, returning false.
     */
    private boolean step(int delta) {
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // A dealt order puts the current track first, so the step starts from the head of the new
        // order.
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != size())) {
            shuffle();
        }
        // With no current track, indexOf gives -1 and currentIndex is -1, so a next lands on the
        // first track of the order.
        int place = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) + delta;
        if (place < 0 || place >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0) {
                return false;
            }
            // For example, with 5 tracks, a next from place 4 gives (5 + 5) % 5 = 0, and a
            // previous from place 0 gives (-1 + 5) % 5 = 4.
            place = (place + size()) % size();
        }
        currentIndex = shuffled ? shuffleOrder.get(place) : place;
        return true;
    }

    /**
     * Copies of one screen's playlist share its id.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && ObjectUtils.areEqual(id, other.id);
    }

    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, EXPANDING, EXPANDED, CANCELLED }

        public String path;
        public String id;
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * The state is volatile so a cancel from another thread is seen by the addTracks loop.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public ArrayList<AudioItem> items;
        public long timestamp;
        public String title;
        public String description;
        public String subtitle;
        public String category;

        public PlaylistExpander(Context context) {
        }

        /**
         * The name of a playlist is its folder, so the expanded copy opens the same assets.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            this.path = name;
        }

        /**
         * Makes one item per track from four arrays of the same length, which describe the
         * tracks by index. Arrays of other lengths give no items. A cancel stops the loop.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            // Items from an earlier call are dropped, so mismatched arrays leave none rather than
            // stale tracks.
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        // A cancel here leaves the tracks made so far, no timestamp and the state
                        // CANCELLED. build still uses those tracks.
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.path = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // A type that names no AudioItem.Type throws IllegalArgumentException and ends
                    // the expansion.
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            // A cancel that arrived during the loop stays CANCELLED and is not overwritten by
            // EXPANDED.
            if (!isCancelled()) {
                state = ExpanderState.EXPANDED;
            }
            return this;
        }

        /**
         * The playlist of the tracks added so far, none when no tracks were added or the track
         * arrays did not match. The first track is current.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name != null ? name : path;
            playlist.folder = path;
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.category = category;
            playlist.lastModified = timestamp;
            if (items != null) {
                // The playlist gets its own list, but the AudioItems are shared with the expander.
                playlist.items.addAll(items);
            }
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The shuffle runs after the first track is made current, so that track heads the
                // order.
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, LOADED, SAVED, CANCELLED, FAILED }

        /**
         * The state is volatile so a cancel set on another thread is seen by load.
         */
        public volatile FileState state = FileState.PENDING;
        public long timestamp;
        /**
         * Null until a load succeeds or the constructor sets it. save needs it set.
         */
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the JSON file from the app's files. A missing file throws FileNotFoundException
         * and content that is not a saved playlist an IOException, after marking the file FAILED.
         * A cancel that arrives while reading leaves the file CANCELLED and no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            String text;
            // A missing or unreadable file throws here and leaves the state RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, count);
                }
                // The whole file is decoded as UTF-8, the encoding save writes.
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                // Only timestamp, shuffleMode, repeatMode, items and each item's type are
                // required. Any other key may be missing.
                timestamp = json.getLong("timestamp");
                // save's put with a null value removes the key, so null fields are absent from the
                // file and come back as null here.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.subtitle = json.optString("subtitle", null);
                loaded.category = json.optString("category", null);
                loaded.source = json.optString("source", null);
                loaded.folder = json.optString("folder", null);
                // A missing version or lastModified reads as 0.
                loaded.version = json.optInt("version");
                loaded.lastModified = json.optLong("lastModified");
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.optInt("currentIndex", -1);
                // The array is absent when the order was null at saving, so it reads back as null.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<>(order.length());
                    for (int i = 0; i < order.length(); i++) {
                        // The order is not checked against the items. step deals a new one when
                        // the sizes differ.
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = object.optString("title", null);
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.year = object.optString("year", null);
                    item.path = object.optString("path", null);
                    item.description = object.optString("description", null);
                    item.type = AudioItem.Type.valueOf(object.getString("type"));
                    loaded.items.add(item);
                }
                // The playlist is replaced only after the whole file has parsed, so a failure
                // keeps the previous one.
                playlist = loaded;
                state = FileState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            }
        }

        /**
         * Writes the playlist as JSON to the app's files, stamped with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            // The time is taken before the JSON is built, so the saved timestamp and this field
            // agree.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("subtitle", playlist.subtitle);
                json.put("category", playlist.category);
                json.put("source", playlist.source);
                json.put("folder", playlist.folder);
                json.put("version", playlist.version);
                json.put("lastModified", playlist.lastModified);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject object = new JSONObject();
                    object.put("title", item.title);
                    object.put("artist", item.artist);
                    object.put("album", item.album);
                    object.put("year", item.year);
                    object.put("path", item.path);
                    object.put("description", item.description);
                    object.put("type", item.type.name());
                    array.put(object);
                }
                json.put("items", array);
                text = json.toString();
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            // The file is written only after the JSON is built, so a JSON failure leaves the old
            // file whole. MODE_PRIVATE replaces any existing content.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            // A failed write throws before this line and leaves the state RUNNING.
            state = FileState.SAVED;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }
}
