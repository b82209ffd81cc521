package com.evririx.surahalwaqia;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a metadata task found out about a track. For a live stream these are the fields of its
 * SHOUTcast server's status page 7.html; for a file only the title tag is set. empty() stands for
 * "nothing found" and is compared by identity.
 */
public class StreamInfo {
    /**
     * parse and fromTitle return this one instance, never a blank copy, so identity checks hold.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    /** The status page's body, whatever its attributes: one line of comma separated fields. */
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** 1 while the stream is online. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbps. */
    int bitrate;
    String streamTitle = "";

    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song the stream is playing, or a file's title tag. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads a 7.html page, whose body is "current listeners, stream status, peak listeners, max
     * listeners, unique listeners, bitrate, song title". The song title is the rest of the line,
     * commas included, with HTML entities decoded. A page without that line gives empty().
     */
    static StreamInfo parse(String page) {
        Matcher matcher = BODY.matcher(page);
        if (!matcher.find()) {
            return EMPTY;
        }
        // The limit of 7 keeps the title's commas in the last field: "10,1,20,100,8,128,A, B"
        // gives the title "A, B".
        String[] fields = Html.fromHtml(matcher.group(1)).toString().trim().split(",", 7);
        // Fewer than seven fields is not a status line.
        if (fields.length < 7) {
            return EMPTY;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field is the status, so the read order differs from the order of the
            // fields above.
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        info.streamTitle = fields[6].trim();
        return info;
    }

    /** A file's title tag as the stream title; no tag gives empty(). */
    static StreamInfo fromTitle(String title) {
        if (title == null) {
            return EMPTY;
        }
        StreamInfo info = new StreamInfo();
        // An empty title tag still gives a new instance, not empty().
        info.streamTitle = title;
        return info;
    }
}
