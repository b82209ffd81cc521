package com.evririx.surahalwaqia;

// SKELETON
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String streamTitle = "";

    public static StreamInfo empty() { return EMPTY; }

    public String getStreamTitle() { return streamTitle; }
}
