/*
 * SparseBooleanArray that can be written to a Parcel. writeToParcel flattens it into a count, a
 * key array and a value array, and SparseBooleanArrayCreator reads that same order back.
 */
package com.sothree.umano.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

public class SparseBooleanArrayParcelable extends SparseBooleanArray
        implements Parcelable {

    /**
     * Android finds the unparcelling factory through this public static field named CREATOR.
     */
    public static Parcelable.Creator<SparseBooleanArrayParcelable> CREATOR 
            = new SparseBooleanArrayCreator();
    
    public SparseBooleanArrayParcelable() {
        super();
    }

    /**
     * Copies each key/value pair, so later changes to sba do not reach this object.
     */
    public SparseBooleanArrayParcelable(SparseBooleanArray sba) {
        for (int i = 0; i < sba.size(); i++) {
            put(sba.keyAt(i), sba.valueAt(i));
        }
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int[] keys = new int[size()];
        boolean[] values = new boolean[size()];
        for (int i = 0; i < size(); i++) {
            keys[i] = keyAt(i);
            values[i] = valueAt(i);
        }
        
        // For {3: true, 7: false} this writes 2, then the keys [3, 7], then the values [true,
        // false]; each array also carries its own length.
        dest.writeInt(size());
        dest.writeIntArray(keys);
        dest.writeBooleanArray(values);
    }
}
