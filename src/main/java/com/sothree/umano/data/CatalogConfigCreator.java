/*
 * Rebuilds Catalog.CatalogConfig objects from a Parcel for the Parcelable framework. The untyped
 * createFromParcel and newArray delegate to typed helpers, which read an id string, a serialized
 * ChannelListType and a user id string.
 */
package com.sothree.umano.data;

import android.os.Parcel;
import android.os.Parcelable;

final class CatalogConfigCreator
        implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return this.readFromParcel(source);
    }

    @Override
    public Object[] newArray(int size) {
        return this.newCatalogConfigArray(size);
    }

    public Catalog.CatalogConfig readFromParcel(Parcel input) {
        // A Parcel has no field names, so these three reads must follow the exact order in which
        // the fields were written, or every value after the first mismatch lands in the wrong
        // field.
        String id = input.readString();
        ChannelListType type = (ChannelListType) input.readSerializable();
        String userId = input.readString();
        return new Catalog.CatalogConfig(id, type, userId);
    }

    public Catalog.CatalogConfig[] newCatalogConfigArray(int size) {
        return new Catalog.CatalogConfig[size];
    }
}
