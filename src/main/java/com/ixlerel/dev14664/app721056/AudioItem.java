/*
 * A Parcelable track record: a uri, display tags and a Type that tells the player how to treat it.
 * Two items count as the same track when matches finds the same uri and type, and the shared NONE
 * item stands for no track at all.
 */
package com.ixlerel.dev14664.app721056;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {

    /**
     * The track kinds, written in the playlists' track type arrays by their lower-case names.
     */
    public enum Type {
        ASSET, REMOTE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Trims and ignores case, so " Asset " gives ASSET; null, blank or unknown names fall back
         * to REMOTE.
         */
        public static Type fromName(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name != null ? name.trim() : "")) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem NONE = new AudioItem(null, null, null, Type.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String year;
    public String composer;
    public String artist;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isRemote() {
        // Decided by the uri's prefix, case-sensitively and regardless of type, so an ASSET item
        // with an http uri still counts as remote.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Remote files and podcast items with an http(s) uri qualify; STREAM items never do.
     */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    /**
     * The same track: the same uri and type. The empty item matches nothing.
     */
    public boolean matches(AudioItem other) {
        // NONE matches nothing, not even itself, and neither does an item with a null uri;
        // areEqual still finds NONE equal to itself through its identity check.
        return other != null && this != NONE && other != NONE && uri != null
                && uri.equals(other.uri) && type == other.type;
    }

    public static AudioItem none() {
        return NONE;
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(year);
        out.writeString(composer);
        out.writeString(artist);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.year = in.readString();
            item.composer = in.readString();
            item.artist = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
