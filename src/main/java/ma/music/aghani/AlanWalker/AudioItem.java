/*
 * Describes one playable track and carries it between components as a Parcelable. The public
 * constructor sets only source, uri, title and description; artist, album and year stay null
 * unless assigned. Two items are the same track when source and uri agree, checked by matches and
 * its null-tolerant wrapper isSameTrack, and one shared EMPTY instance stands for no track.
 */
package ma.music.aghani.AlanWalker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where the track comes from. */
    public enum Source {
        /** a file under assets/&lt;playlist folder&gt;/ */
        ASSET,
        /** a remote file (http or https), downloadable */
        FILE,
        /** a live stream */
        STREAM;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    /**
     * Compared by reference in matches, so only this exact instance is treated as the placeholder.
     */
    private static final AudioItem EMPTY = new AudioItem(Source.FILE, "", "", "");

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** asset file name or http(s) URL */
    public String uri;
    public Source source;

    public AudioItem(Source source, String uri, String title, String description) {
        this.source = source;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        uri = in.readString();
        // Fields are read in exactly the order writeToParcel writes them; the source travels as
        // its enum name and valueOf restores it.
        source = Source.valueOf(in.readString());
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

    /** A placeholder that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote file that can be downloaded to the cache. */
    public boolean isCacheable() {
        return source == Source.FILE && hasUrlLabel();
    }

    /** The uri is a web link that can be shared. */
    public boolean hasUrlLabel() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same track: same source and uri. Nothing matches the empty placeholder. */
    public boolean matches(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && uri != null
                && uri.equals(other.uri) && source == other.source;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track and one null as different; otherwise the rule of
        // matches applies.
        if (a == null || b == null) {
            return a == b;
        }
        return a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(source.name());
    }
}
