package com.mivorio.dev230101.app214381;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name in the playlist's asset folder, an absolute
 * path, or an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The values of R.array.Audio20771_track_types name these constants.
     */
    public enum TrackType {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * empty() hands out this one instance, so its public fields are shared by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes FILE, which createFromParcel relies on before it sets the real type.
        this.trackType = trackType != null ? trackType : TrackType.FILE;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return uri != null && !isRemote() && !uri.startsWith("/");
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * "http://host/a.mp3?x=1" gives "http://host/a.mp3".
     */
    public static String stripQuery(String uri) {
        if (uri == null) {
            return null;
        }
        int q = uri.indexOf('?');
        return q < 0 ? uri : uri.substring(0, q);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && stripQuery(a.uri).equalsIgnoreCase(stripQuery(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // album, artist and year take no part, so items that differ only there are equal.
        return EqualsHelper.areEqual(uri, other.uri)
                && EqualsHelper.areEqual(title, other.title)
                && EqualsHelper.areEqual(description, other.description)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Uses uri only, which keeps equal items at equal hashes.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // An unknown name makes valueOf throw IllegalArgumentException.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
