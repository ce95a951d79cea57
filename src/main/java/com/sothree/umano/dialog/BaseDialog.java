/*
 * Common base for the app's dialogs: transparent window background, no title bar, cancelable by
 * back press, and the DialogAnimation window animation.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.sothree.umano.R;

public class BaseDialog extends Dialog {

    public BaseDialog(Activity ctx) {
        super(ctx);
        getWindow().setBackgroundDrawable(new ColorDrawable(ctx.getResources().getColor(android.R.color.transparent)));
        // Subclasses call setContentView only after this constructor returns, which this title
        // request must precede.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);

        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.windowAnimations = R.style.DialogAnimation;
    }
}
