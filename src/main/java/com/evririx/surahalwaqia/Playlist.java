package com.evririx.surahalwaqia;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

// SKELETON: signatures only, bodies to be written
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
    public ArrayList<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State state = AudioService.State.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    public Playlist(PlaylistFile file, Context context) {
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public static void ensureLoaded() {
    }

    public int size() { return items != null ? items.size() : 0; }

    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    public String getItemKey(int index) { AudioItem item = getItem(index); return item != null ? item.path : null; }

    public boolean isValidIndex(int index) { return index >= 0 && index < size(); }

    public int getCurrentIndex() { return currentIndex; }

    public void setCurrentIndex(int index) { currentIndex = index; }

    public boolean isCurrentIndex(int index) { return index == currentIndex; }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    public boolean next(AdvanceType type) { return false; }

    public boolean previous() { return false; }

    public void shuffle() { }

    public boolean isSameAs(Playlist other) { return other != null && ObjectUtils.areEqual(id, other.id); }

    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, EXPANDING, EXPANDED, CANCELLED }

        public String path;
        public String id;
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile ExpanderState state = ExpanderState.PENDING;
        public ArrayList<AudioItem> items;
        public long timestamp;
        public String title;
        public String description;
        public String subtitle;
        public String category;

        public PlaylistExpander(Context context) { }

        public PlaylistExpander(String id, String name) { this.id = id; this.name = name; }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }

        public Playlist build() { return new Playlist(); }

        public void cancel() { state = ExpanderState.CANCELLED; }

        public boolean isCancelled() { return state == ExpanderState.CANCELLED; }
    }

    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, LOADED, SAVED, CANCELLED, FAILED }

        public volatile FileState state = FileState.PENDING;
        public long timestamp;

        public PlaylistFile() { }

        public PlaylistFile(Playlist playlist) { }

        public void load(Context context, String filename) throws IOException { }

        public void save(Context context, String filename) throws IOException { }

        public boolean isCancelled() { return state == FileState.CANCELLED; }
    }
}
