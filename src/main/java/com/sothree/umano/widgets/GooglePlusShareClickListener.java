/*
 * Shares the clip currently shown in the ClipDetailView to Google+ through ShareManager, reading
 * the clip at click time. It does nothing once the weakly held activity has been collected, and
 * results go to the ShareCallback shared by all share buttons.
 */
package com.sothree.umano.widgets;

import android.app.Activity;
import android.view.View;

import com.sothree.umano.data.SocialNetwork;
import com.sothree.umano.login.ShareCallback;
import com.sothree.umano.login.ShareManager;

class GooglePlusShareClickListener implements View.OnClickListener {

    final ClipDetailView view;
    final ShareCallback shareListener;

    GooglePlusShareClickListener(ClipDetailView view, ShareCallback shareListener) {
        this.view = view;
        this.shareListener = shareListener;
    }

    @Override
    public void onClick(View v) {
        Activity activity = this.view.activityRef.get();
        if(activity == null) {
            return;
        }
        ShareManager.share(activity, this.view.clip, SocialNetwork.GOOGLEPLUS, this.shareListener);
    }
}
