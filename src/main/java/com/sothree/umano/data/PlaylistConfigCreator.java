/*
 * Rebuilds Playlist.PlaylistConfig objects from a Parcel for Android's parcel mechanism, returning
 * them as plain Object through the raw Creator interface.
 */
package com.sothree.umano.data;

import android.os.Parcel;
import android.os.Parcelable;

final class PlaylistConfigCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return readFromParcel(source);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    /**
     * Reads a string, a serialized PlaylistType and then another string, so the parcel must have
     * been written with exactly that order and those types.
     */
    public Playlist.PlaylistConfig readFromParcel(Parcel source) {
        return new Playlist.PlaylistConfig(source.readString(), (PlaylistType) source.readSerializable(), source.readString());
    }

    public Playlist.PlaylistConfig[] createArray(int size) {
        return new Playlist.PlaylistConfig[size];
    }
}
