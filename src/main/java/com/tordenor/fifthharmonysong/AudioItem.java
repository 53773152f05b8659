package com.tordenor.fifthharmonysong;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Items are the same track when their URIs match.
 */
public class AudioItem implements Parcelable {
    /**
     * One shared instance: its fields are public, so writing to it changes it for every caller of
     * empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    /** An item with no URI, which is the same track as no row of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls are the same track; one null and one item never are.
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other) {
        // Two items that both have no URI count as the same track.
        return other != null && TextUtils.equals(uri, other.uri);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Only a file at an http(s) URL can be downloaded into the cache. */
    public boolean isCacheable() {
        return trackType == TrackType.FILE && isRemote();
    }

    /** The URI is worth sharing when others can open it too. */
    public boolean hasShareableUri() {
        return trackType != TrackType.ASSET && isRemote();
    }

    private boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The array's order fixes the indices CREATOR reads: the type name is at 6, after year.
        out.writeStringArray(new String[] {title, description, uri, artist, album, year, trackType.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] values = in.createStringArray();
            AudioItem item = new AudioItem(values[0], values[1], values[2], TrackType.valueOf(values[6]));
            item.artist = values[3];
            item.album = values[4];
            item.year = values[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
