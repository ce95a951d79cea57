/*
 * Sets a view's horizontal and vertical scale to one factor, and does nothing on platform versions
 * before Honeycomb.
 */
package com.sothree.umano.graphics;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

public class ViewUtils {

    @SuppressLint("NewApi")
    public static void setViewScale(View view, float scale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

}
