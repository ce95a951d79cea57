/*
 * Rebuilds Channel objects for Android parceling by reading one JSON string from the parcel and
 * passing it to Channel.fromJson; malformed JSON yields null rather than an exception.
 */
package com.sothree.umano.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

final class ChannelCreator implements Parcelable.Creator {
    public Object createFromParcel(Parcel source) {
        return readFromParcel(source);
    }

    public Object[] newArray(int size) {
        return createChannelArray(size);
    }

    public Channel readFromParcel(Parcel source) {
        try {
            return Channel.fromJson(new JSONObject(source.readString()));
        } catch (JSONException e) {
            return null;
        }
    }

    public Channel[] createChannelArray(int size) {
        return new Channel[size];
    }
}
