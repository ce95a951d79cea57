/*
 * Uploads a user photo as a 400 by 400 JPEG thumbnail. fetchResult loads the image synchronously
 * with Picasso, compresses it at quality 80, attaches it to the inherited multipart body under the
 * part name 'image', and then lets ApiLoader's fetchResult run the request. Any failure while
 * loading or encoding, including running out of memory, returns a localized error with code 1
 * instead.
 */
package com.sothree.umano.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.sothree.umano.R;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Locale;

import org.apache.http.entity.mime.content.ByteArrayBody;

public class PhotoUploadTask extends ApiLoader {
    private final Uri imageUri;

    @Override
    public ApiResponse loadInBackground() {
        return fetchResult();
    }

    public PhotoUploadTask(Context context, ApiRequest request, Uri imageUri) {
        super(context, request);
        this.imageUri = imageUri;
    }

    @Override
    public ApiResponse fetchResult() {
        try {
            // get() blocks until the bitmap is decoded, which is why this runs from
            // loadInBackground; centerCrop fills the whole square by trimming the longer side.
            final Bitmap thumbnailRaw = Picasso.with(getContext())
                    .load(imageUri)
                    .resize(400, 400)
                    .centerCrop()
                    .get();

            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            thumbnailRaw.compress(Bitmap.CompressFormat.JPEG, 80, output);
            final byte[] thumbnailBytes = output.toByteArray();
            // The current time in milliseconds makes the name, for example user_1234567890.jpg.
            final String imageFileName = String.format(
                    Locale.getDefault(), "user_%d.jpg", new Date().getTime());
            ByteArrayBody thumbnail = new ByteArrayBody(thumbnailBytes, "image/jpeg", imageFileName);
            super.multipartEntity.addPart("image", thumbnail);
        } catch (Exception | OutOfMemoryError e) {
            return ApiResponse.createError(getContext().getResources().getString(R.string.error_select_another_photo));
        }

        return super.fetchResult();
    }
}
