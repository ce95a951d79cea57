/*
 * Rebuilds Label objects from a Parcel. The parcel holds each label as a JSON string, which
 * Label.fromJson turns back into a Label.
 */
package com.sothree.umano.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

final class LabelCreator implements Parcelable.Creator<Label> {
    @Override
    public Label createFromParcel(Parcel source) {
        return fromParcel(source);
    }

    public Label fromParcel(Parcel source) {
        Label label = null;
        try {
            // Malformed JSON is swallowed and yields a null Label rather than an exception.
            label = Label.fromJson(new JSONObject(source.readString()));
        } catch (JSONException e) {
        }
        return label;
    }

    @Override
    public Label[] newArray(int size) {
        return createArray(size);
    }

    public Label[] createArray(int size) {
        return new Label[size];
    }
}
