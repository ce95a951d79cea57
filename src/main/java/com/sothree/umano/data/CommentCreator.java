/*
 * Rebuilds Comment objects for Android's Parcelable mechanism, reading each one from a parcel that
 * holds it as a JSON string.
 */
package com.sothree.umano.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

final class CommentCreator implements Parcelable.Creator<Comment> {

	@Override
	public Comment createFromParcel(Parcel source) {
		return readComment(source);
	}

	@Override
	public Comment[] newArray(int size) {
		return newCommentArray(size);
	}

	public Comment readComment(Parcel source) {
		Comment comment = null;
		
		// Malformed JSON yields null instead of an exception.
		try {
			comment = Comment.fromJson(new JSONObject(source.readString()));
		} catch (JSONException e) {}
		
		return comment;
	}

	public Comment[] newCommentArray(int size) {
		return new Comment[size];
	}
}
