/*
 * Handles the Share button on the like popup. It tracks the tap, opens a share dialog for the clip
 * it was built with, and dismisses the activity's like popup if it is still showing.
 */
package com.sothree.umano.activities;

import android.view.View;

import com.sothree.umano.data.Clip;
import com.sothree.umano.dialog.ShareDialog;
import com.sothree.umano.util.MixpanelTracker;

class LikeShareClickListener implements View.OnClickListener {

    final BaseActivity activity;
    final Clip item;

    LikeShareClickListener(BaseActivity activity, Clip item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        MixpanelTracker.getInstance(activity).track("clip.share.from.like");
        new ShareDialog(activity, item).show();

        if (activity.likePopup != null && activity.likePopup.isShowing()) {
            activity.likePopup.dismiss();
        }
    }
}
