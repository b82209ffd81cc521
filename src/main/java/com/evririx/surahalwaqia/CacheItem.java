package com.evririx.surahalwaqia;

/**
 * One cached track: the name of its file in the cache directory, the file's size in bytes, whether
 * the file has been downloaded, and the track's download or playback status.
 */
public class CacheItem {
    /**
     * This enum holds both download states and playback states.
     */
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /**
     * Every caller of empty() gets this one object, and its fields can be written from this
     * package. Code that receives it must not change it.
     */
    private static final CacheItem EMPTY = new CacheItem();

    boolean downloaded;
    Status status = Status.NONE;
    String filename = "";
    int size;

    /**
     * The shared item handed out for a key the map does not hold; it is never changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
