/*
 * Rebuilds User objects for Android parceling by reading one JSON string from the parcel and
 * passing it to User.fromJson; malformed JSON yields null rather than an exception.
 */
package com.sothree.umano.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

final class UserCreator implements Parcelable.Creator {
    public Object createFromParcel(Parcel source) {
        return readFromParcel(source);
    }

    public Object[] newArray(int size) {
        return createUserArray(size);
    }

    public User readFromParcel(Parcel source) {
        try {
            return User.fromJson(new JSONObject(source.readString()));
        } catch (JSONException e) {
            return null;
        }
    }

    public User[] createUserArray(int size) {
        return new User[size];
    }
}
