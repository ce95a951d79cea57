// Stand-in for the Samsung rich-notification SDK (device feature, not rebuilt): SrnImageAsset, an image
// under a name.
package com.c.a.a.a;

import android.content.Context;
import android.graphics.Bitmap;

public class m {

    final String id;
    final Bitmap bitmap;

    public m(Context context, String id, Bitmap bitmap) {
        this.id = id;
        this.bitmap = bitmap;
    }
}
