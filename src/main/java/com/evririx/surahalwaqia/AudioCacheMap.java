package com.evririx.surahalwaqia;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file by key (a track's URL), least recently used first. When an
 * item is added past the capacity, the least recently used one is dropped and its downloaded file
 * deleted. The map has no Context: the files of all maps live in one directory, which
 * AudioCacheService sets when it is created. The methods lock the map, because CacheRefreshTask
 * and the loader and saver use it on other threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void triggered(String key, String path, boolean result);
    }

    /**
     * With capacity 0, each item put in is evicted at once, so EMPTY stays empty and its setters
     * change only a detached item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The directory of the cached files.
     */
    static File directory;

    StatusListener statusListener;
    DeleteListener deleteListener;

    private final int capacity;
    /**
     * true selects access order: get, put and putAll move a key to the most recently used end.
     * Eviction and save follow that order.
     */
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // This check runs after every put, so at most one item goes per put. With capacity 2,
            // a third key evicts the one used longest ago.
            if (size() <= capacity) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // An item not downloaded, or without a file name, has no file to delete, but it is
            // dropped all the same.
            if (item.downloaded && item.filename.length() > 0) {
                String path = new File(getCacheDirectory(), item.filename).getPath();
                boolean result = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.triggered(eldest.getKey(), path, result);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The key's item, or the shared empty item when there is none. Reading an item counts as a use.
     */
    public synchronized CacheItem get(String key) {
        CacheItem item = items.get(key);
        // The empty item is not put in the map, so asking for an unknown key adds nothing.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsKey(String key) {
        // Unlike get, containsKey does not count as a use.
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        return get(key).downloaded;
    }

    /**
     * The full path of the key's file, or "" when the item has no file name.
     */
    public synchronized String getPath(String key) {
        String filename = getFileName(key);
        return filename.length() > 0 ? new File(getCacheDirectory(), filename).getPath() : "";
    }

    public synchronized String getFileName(String key) {
        return get(key).filename;
    }

    public String getCacheDirectory() {
        return directory != null ? directory.getPath() : "";
    }

    /**
     * Gives the key's item a file name unless it has one, and returns the file's path. The name is
     * the key's hash followed by the last segment of its path, so "http://host/a.mp3" gives a name
     * like "6d2f1c3a-a.mp3".
     */
    public synchronized String ensurePath(String key) {
        CacheItem item = obtain(key);
        // A name is given only once, so a key's path stays the same while its item lives.
        if (item.filename.length() == 0) {
            String segment = Uri.parse(key).getLastPathSegment();
            // Characters other than letters, digits, '_', '.' and '-' become '_', so "my song.mp3"
            // gives "my_song.mp3". With no path segment, the name is the hash alone.
            item.filename = Integer.toHexString(key.hashCode())
                    + (segment != null ? "-" + segment.replaceAll("[^\\w.-]", "_") : "");
        }
        return getPath(key);
    }

    /**
     * Names the file at the path as the key's file; the path is taken to be in the cache directory.
     */
    public synchronized void setItemFile(String key, String path) {
        obtain(key).filename = new File(path).getName();
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        obtain(key).downloaded = flag;
    }

    /**
     * Tells statusListener when the status changes.
     */
    public synchronized void setItemStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.triggered(key, status);
            }
        }
    }

    public synchronized void setItemStatusAndSize(String key, int size, CacheItem.Status status) {
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    public synchronized void setItemSize(String key, int size) {
        obtain(key).size = size;
    }

    /**
     * Takes in the other map's items as the most recently used ones; they replace this map's items
     * under the same keys.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Each put can evict. With capacity 3, merging C and D into a map holding A and B leaves
        // B, C and D.
        items.putAll(other.items);
    }

    /**
     * Writes the items, least recently used first, to the file: their count, then per item its key,
     * file name, size, downloaded flag and status name.
     */
    synchronized void save(File file) throws IOException {
        // Opening truncates the file, so a write that fails midway leaves a short file, which load
        // rejects.
        try (DataOutputStream out =
                new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // writeUTF takes at most 65535 encoded bytes. A longer key or name throws
                // UTFDataFormatException, which is an IOException.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filename);
                out.writeInt(item.size);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
            }
        }
    }

    /**
     * Adds the items of a file written by save. A missing file throws FileNotFoundException, a
     * short one EOFException, an unknown status name IllegalArgumentException.
     */
    synchronized void load(File file) throws IOException {
        try (DataInputStream in =
                new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Items go in in file order, so the file's first item is the eldest again. A count of
            // zero or below reads nothing.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.filename = in.readUTF();
                item.size = in.readInt();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                // A key already in the map takes the file's item.
                items.put(key, item);
            }
        }
    }

    /**
     * The key's item, added as the most recently used one when there is none.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
