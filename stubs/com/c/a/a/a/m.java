// Stand-in for the Samsung rich-notification SDK (device feature, not rebuilt): SrnImageAsset, an image
// under a name.
package com.c.a.a.a;

import android.content.Context;
import android.graphics.Bitmap;

public class m {

    public m(Context context, String id, Bitmap bitmap) {
    }
}
