/*
 * Middle "later" button of the rate prompt: it only closes the dialog and logs, leaving
 * dontshowagain unset, so showRatePrompt shows the prompt again once the 48-hour gap passes.
 */
package com.sothree.umano.util;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.sothree.umano.dialog.AlertDialog;

final class RateLaterListener implements View.OnClickListener {
    final AlertDialog builder;
    final FragmentActivity activity;

    RateLaterListener(AlertDialog builder, FragmentActivity activity) {
        this.builder = builder;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        builder.dismiss();
        MixpanelTracker.getInstance(activity).track("alert.rate.later");
    }
}
