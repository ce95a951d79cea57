/*
 * On any message, resets BaseActivity's shared pending loader id to 0 and then dismisses the
 * shared loading dialog if it is attached. It works on the static fields, not on any one activity.
 */
package com.sothree.umano.activities;

import android.os.Handler;
import android.os.Message;

final class LoadingDismissHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        BaseActivity.pendingLoaderId = 0;
        if (BaseActivity.loadingDialog != null && BaseActivity.loadingDialog.isAdded()) {
            try {
                BaseActivity.loadingDialog.dismiss();
            } catch (Exception ex) {

            }
        }
    }


}
