/*
 * Share option for SocialNetwork.GOOGLEPLUS: passes the clip and callback to ShareManager, then
 * closes the share dialog.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.view.View;

import com.sothree.umano.data.Clip;
import com.sothree.umano.data.SocialNetwork;
import com.sothree.umano.login.ShareCallback;
import com.sothree.umano.login.ShareManager;

class ShareGooglePlusClickListener implements View.OnClickListener {

    final ShareDialog dialog;
    final Activity activity;
    final Clip item;
    final ShareCallback callback;

    ShareGooglePlusClickListener(ShareDialog dialog, Activity activity, Clip item, ShareCallback callback) {
        this.dialog = dialog;
        this.activity = activity;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        ShareManager.share(activity, item, SocialNetwork.GOOGLEPLUS, callback);
        // The dialog is dismissed only if it is still showing; the share call comes first either
        // way.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
