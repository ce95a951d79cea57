package com.sothree.umano.widgets;

import android.content.Context;
import android.widget.Toast;

/**
 * Makes the app's toasts. The callers show the toast themselves, or keep it to cancel it later.
 * makeToast and make are other names for makeText.
 */
public class Toaster {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getText(resId), duration);
    }

    public static Toast makeToast(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    public static Toast make(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }
}
