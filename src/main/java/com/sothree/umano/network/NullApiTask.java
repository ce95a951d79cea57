/*
 * Loader that carries no request; both its fetch and its background load return null instead of an
 * ApiResponse.
 */
package com.sothree.umano.network;

import android.content.Context;

public class NullApiTask extends ApiLoader {
    @Override
    public ApiResponse loadInBackground() {
        return fetchResult();
    }

    public NullApiTask(Context context) {
        super(context, null);
    }

    @Override
    public ApiResponse fetchResult() {
        return null;
    }
}
