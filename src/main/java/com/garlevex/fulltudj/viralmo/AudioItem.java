package com.garlevex.fulltudj.viralmo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file, a remote file or a live stream. Public because Android
 * reads its CREATOR by reflection when a saved instance state is restored.
 */
public final class AudioItem implements Parcelable {

    /** Where the track comes from. */
    enum Source {
        ASSET, REMOTE, LIVE;

        boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", Source.REMOTE, "", "", null, null, null);

    /** An asset path relative to the playlist folder, or an http(s) URL. */
    final String url;
    final Source source;
    final String title;
    final String description;
    final String artist;
    final String album;
    final String year;

    AudioItem(String url, Source source, String title, String description, String artist, String album, String year) {
        this.url = url;
        this.source = source;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The item that stands for no track; it matches no track. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** Remote files can be downloaded into the cache; assets and live streams cannot. */
    boolean isCacheable() {
        return source == Source.REMOTE;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /** True for a URL that can be shared, i.e. anything but an asset path. */
    boolean hasUrl() {
        return url != null && url.length() > 0 && !isAsset();
    }

    /** Same url, source and title; never true for null or the empty item. */
    boolean isSameTrack(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && source == other.source
                && url.equals(other.url) && TextUtils.equals(title, other.title);
    }

    /** Null-safe isSameTrack: two nulls are the same. */
    static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(source.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), Source.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
