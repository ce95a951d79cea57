/*
 * Rebuilds Source objects from a Parcel for Android's parcel mechanism, where each Source is
 * stored as a JSON string.
 */
package com.sothree.umano.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

final class SourceCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return readFromParcel(source);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    /**
     * Reads one string and parses it with Source.fromJson. If the text is not valid JSON, the
     * error is dropped and null is returned.
     */
    public Source readFromParcel(Parcel source) {

        Source src = null;
        try {
            src = Source.fromJson(new JSONObject(source.readString()));
        } catch (JSONException e) {
        }

        return src;
    }

    public Source[] createArray(int size) {
        return new Source[size];
    }
}
