package com.evririx.surahalwaqia;

// SKELETON
public class CacheItem {
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    private static final CacheItem EMPTY = new CacheItem();

    boolean downloaded;
    Status status = Status.NONE;
    String filename = "";

    public static CacheItem empty() { return EMPTY; }
}
