package com.evririx.surahalwaqia;

// SKELETON
public class AudioCacheMap {
    public interface DeleteListener {
        void triggered(String key, String path, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) { this.deleteListener = deleteListener; }

    public CacheItem get(String key) { return CacheItem.empty(); }

    public boolean containsKey(String key) { return false; }

    public boolean isDownloaded(String key) { return false; }

    public String getPath(String key) { return ""; }

    public String getFileName(String key) { return ""; }

    public String getCacheDirectory() { return ""; }

    public String ensurePath(String key) { return ""; }

    public void setItemFile(String key, String path) { }

    public void setItemFlag(String key, boolean flag) { }

    public void setItemStatus(String key, CacheItem.Status status) { }

    public void setItemStatusAndSize(String key, int size, CacheItem.Status status) { }

    public void setItemSize(String key, int size) { }

    public void merge(AudioCacheMap other) { }
}
