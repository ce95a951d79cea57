// Stand-in for Google Play services (cast device, not rebuilt): an image given by its URL.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {

    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }
}
