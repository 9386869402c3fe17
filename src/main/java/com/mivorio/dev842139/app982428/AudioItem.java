/*
 * Holds a playlist track's text fields and its TrackType, compares tracks by kind and URL, and can
 * be passed in a Parcel; writeToParcel and the Parcel constructor must use the same field order.
 */
package com.mivorio.dev842139.app982428;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset name inside the playlist's folder for asset
 * tracks and an http(s) URL otherwise.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of an entry of the AudioNNNNNN_track_types arrays; code is the text used there.
     * An M3U entry is a remote list whose entries become tracks when the playlist is expanded.
     */
    public enum TrackType {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE("live"),
        M3U("m3u");

        public final String code;

        TrackType(String code) {
            this.code = code;
        }

        /**
         * True only for LIVE; the service reports no duration for such a track.
         */
        public boolean isLive() {
            return this == LIVE;
        }

        /** The type with the given code; an unknown code counts as a remote file. */
        public static TrackType fromCode(String code) {
            for (TrackType type : values()) {
                // Matching trims the code and ignores case, so " Live " gives LIVE; null is
                // compared as an empty code, which matches no type.
                if (type.code.equalsIgnoreCase(code == null ? "" : code.trim())) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    /**
     * One shared instance, returned by empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String url;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType source;

    public AudioItem(String title, String url, String description, TrackType source) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.source = source;
    }

    /**
     * Reads in writeToParcel's order; source comes back from its enum name.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        url = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        source = TrackType.valueOf(in.readString());
    }

    /** The "no item" value: no real track is the same as it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** True for tracks on the network (remote files and live streams). */
    public boolean isRemote() {
        // Every type but ASSET counts, so M3U entries are remote too.
        return source != TrackType.ASSET;
    }

    /** Same track: same kind and same URL. */
    public boolean isSameAs(AudioItem other) {
        // Titles and other text are not compared, and two null URLs match when the kinds match.
        return other != null && source == other.source
                && (url == null ? other.url == null : url.equals(other.url));
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; a null and a track do not.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public String toString() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // Stored by name so the Parcel constructor can look it up with valueOf.
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
