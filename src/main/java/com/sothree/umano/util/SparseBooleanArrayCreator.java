/*
 * Rebuilds SparseBooleanArrayParcelable objects from a Parcel in the same order writeToParcel
 * writes them: the entry count, then an int array of keys, then a boolean array of values.
 */
package com.sothree.umano.util;

import android.os.Parcel;
import android.os.Parcelable;

final class SparseBooleanArrayCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return readFromParcel(source);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    public SparseBooleanArrayParcelable readFromParcel(Parcel source) {
        SparseBooleanArrayParcelable array = new SparseBooleanArrayParcelable();
        // The arrays are pre-sized from this count. Parcel's readIntArray and readBooleanArray
        // fail if the length stored in the parcel differs, so the count and both arrays must come
        // from one writeToParcel call.
        int size = source.readInt();
        int[] keys = new int[size];
        boolean[] values = new boolean[size];
        source.readIntArray(keys);
        source.readBooleanArray(values);
        for (int i = 0; i < size; i++) {
            // Example: a count of 2, keys [3, 7] and values [true, false] give the map {3: true,
            // 7: false}.
            array.put(keys[i], values[i]);
        }
        return array;
    }

    public SparseBooleanArrayParcelable[] createArray(int size) {
        return new SparseBooleanArrayParcelable[size];
    }
}
