package com.dranelix.LaguRhomaIramaOffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. An asset track's uri is its file name under the playlist folder in the
 * app's assets; web tracks and live streams have an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds named in the track types arrays and saved playlists, in lower case.
     */
    public enum Type {
        ASSET,
        WEB,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static Type fromName(String name) {
            return (name == null || name.length() == 0) ? ASSET : valueOf(name.trim().toUpperCase(Locale.ROOT));
        }

        String typeName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isWebUrl() {
        String lower = uri == null ? "" : uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Only web URLs can be fetched to the cache. Live streams are web URLs too; callers exclude
     * them separately.
     */
    public boolean isDownloadable() {
        return isWebUrl();
    }

    /**
     * The last path segment of a URI or path, such as "song.mp3" for "http://host/dir/song.mp3".
     */
    public static String getFileName(String uri) {
        return AudioCacheService.fileNameOf(uri);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.equals(b));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(uri, item.uri)
                && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(description, item.description)
                && type == item.type;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
