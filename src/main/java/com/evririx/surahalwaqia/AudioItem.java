/*
 * Holds one playlist track's text fields, path and type, and carries it between components as a
 * Parcelable. Whether a track comes from the web is read from its path, not its type. Two tracks
 * count as the same when their normalized paths match ignoring case, a looser test than equals.
 */
package com.evririx.surahalwaqia;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. An asset's path is relative to its playlist's folder in the app's
 * assets; a URL track's path is the URL itself.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET,
        URL,
        LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One shared instance whose text fields are all null and whose type is ASSET.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String path;
    public String description;
    public Type type = Type.ASSET;

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isUrl() {
        String lower = path != null ? path.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return isUrl();
    }

    /**
     * Paths that differ only by a trailing slash or surrounding blanks name the same track.
     */
    public static String normalizePath(String path) {
        String normalized = path.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null item or null path is never the same track, not even as another null one.
        return a != null && b != null && a.path != null && b.path != null
                && normalizePath(a.path).equalsIgnoreCase(normalizePath(b.path));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type && ObjectUtils.areEqual(path, other.path)
                && ObjectUtils.areEqual(title, other.title) && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(album, other.album) && ObjectUtils.areEqual(year, other.year)
                && ObjectUtils.areEqual(description, other.description);
    }

    @Override
    public int hashCode() {
        // Uses only the path, which equal items always share, so equal items hash alike.
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(path);
        out.writeString(description);
        // The type goes by its name, and createFromParcel reads the fields back in this exact
        // order, so both must change together.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.path = in.readString();
            item.description = in.readString();
            // valueOf throws IllegalArgumentException for a name that is no constant of Type.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String path;
        public String title;
        public String description;
        public Type type = Type.ASSET;

        /**
         * Artist, album and year stay null on a built item.
         */
        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.path = path;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
