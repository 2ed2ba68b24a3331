/*
 * Holds a track's url, text metadata, duration and TrackType, and classifies the url by its prefix
 * so the player knows how to open it. It is Parcelable so it can travel in intents and bundles;
 * writeToParcel writes the fields in a fixed order that the Parcel constructor reads back in the
 * same order.
 */
package com.ValraDex.SurahAlKahf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a local file or resource, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * empty() always returns this same object, so areSame treats two results of empty() as the
     * same by identity.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String composer;
    public String lyricist;
    public String album;
    public String author;
    public String pubDate;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType trackType;

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    protected AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        composer = in.readString();
        lyricist = in.readString();
        album = in.readString();
        author = in.readString();
        pubDate = in.readString();
        duration = in.readInt();
        // trackType travels by name: writing with a null trackType throws, and an unknown name
        // throws on reading.
        trackType = TrackType.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isLocalFile() {
        // Both file: uris and bare absolute paths count as local files.
        return url != null && (url.startsWith("file:") || url.startsWith("/"));
    }

    public boolean isResource() {
        return url != null && url.startsWith("android.resource:");
    }

    /**
     * A url with no scheme names a file in the playlist's asset folder.
     */
    public boolean isAsset() {
        return url != null && !url.isEmpty() && !url.contains(":") && !url.startsWith("/");
    }

    /**
     * Only remote urls mean something to the people a track is shared with.
     */
    public boolean shouldShareUri() {
        return isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        // Tracks match by url alone; with a null url isSameAs never matches, though areSame still
        // accepts the identical object.
        return other != null && url != null && url.equals(other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the Parcel constructor's reads exactly.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(composer);
        dest.writeString(lyricist);
        dest.writeString(album);
        dest.writeString(author);
        dest.writeString(pubDate);
        dest.writeInt(duration);
        dest.writeString(trackType.name());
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
