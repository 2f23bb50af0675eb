/*
 * Carries one track's uri, texts and Type between the playlist, the player and the cache. equals
 * and hashCode cover every field, while isSame compares only uris. So two items for the same track
 * with different titles are isSame but not equal. The Parcelable form writes the fields in a fixed
 * order that CREATOR reads back in the same order.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The constant names are the values of
     * R.array.Audio493199_track_types.
     */
    public enum Type {
        /** A file inside the playlist's asset folder; the uri is its file name there. */
        ASSET,
        /** A file at a remote url; it can be downloaded into the cache. */
        REMOTE,
        /** A live stream url; it has no end, so it is neither cached nor set as a sound. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Fills only uri, title, description and type; album, artist and year stay null unless set
     * directly.
     */
    public static class Builder {
        String uri;
        String title;
        String description;
        Type type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    Type type;

    AudioItem() {
    }

    /**
     * An item with every field null. It matches no track.
     */
    static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * Lower-cases the scheme ("HTTP://host/a" gives "http://host/a"); a uri without a scheme,
     * such as an asset file name, is returned as it is.
     */
    static String normalizeUri(String uri) {
        return Uri.parse(uri).normalizeScheme().toString();
    }

    /**
     * Whether both items name the same track: the same uri, compared as CacheSyncTask does
     * (normalized, ignoring case). Two nulls are the same; a null and an item are not.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Only REMOTE is cacheable: ASSET files are already on the device and LIVE_STREAM never ends.
     */
    boolean isCacheable() {
        return type == Type.REMOTE;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * LIVE_STREAM counts as remote too, so AudioService marks both as streaming.
     */
    boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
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
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Built from the same seven fields as equals, so equal items always hash alike.
        return Arrays.hashCode(new Object[]{uri, title, description, album, artist, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type travels as its name, with null kept as null. CREATOR turns it back with
        // valueOf, which throws for a name no constant has.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Read in exactly the order writeToParcel writes, so a new field must go at the same
            // place in both.
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
