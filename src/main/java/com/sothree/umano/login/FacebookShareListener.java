/*
 * Handles the result of the Facebook feed dialog opened by ShareManager. A completed post that
 * returns a post id is tracked, recorded through the ShareManager singleton and reported to the
 * callback. Errors other than the user cancelling are reported as a generic server error.
 * Recording uses the clip id that ShareManager stored when the share started.
 */
package com.sothree.umano.login;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.SocialNetwork;
import com.sothree.umano.util.MixpanelTracker;

import java.util.Locale;

final class FacebookShareListener implements WebDialog.OnCompleteListener {

    final Clip article;
    final ShareCallback listener;
    final Activity activity;
    /**
     * Passed on as the first, network argument of onShared; ShareManager supplies the lower-cased
     * network name here.
     */
    final String shareText;

    FacebookShareListener(ShareCallback listener, Activity activity, String shareText, Clip article) {
        this.listener = listener;
        this.activity = activity;
        this.shareText = shareText;
        this.article = article;
    }

    @Override
    public void onComplete(Bundle values,
                           FacebookException error) {
        // With no error, a missing bundle or a missing post id means the dialog closed without
        // posting, and nothing is reported.
        if (error == null) {
// When the story is posted, report the success
            if (values != null && values.getString("post_id") != null) {
                MixpanelTracker.getInstance(activity)
                        .track("clip.share.facebook");

                ShareManager.getInstance().recordShare((UmanoApplication) activity.getApplication(), SocialNetwork.FACEBOOK.toString().toLowerCase(Locale.getDefault()));

                if (listener != null) {
                    String message;

                    if (article != null) {
                        message = activity.getString(R.string.toast_article_shared);
                    } else {
                        message = activity.getString(R.string.toast_set_shared);
                    }

                    listener.onShared(shareText, message);
                }
            }
        } else {
            // Generic, ex: network error
            if (!(error instanceof FacebookOperationCanceledException)) {
                // A cancellation stays silent; only other failures reach the callback.
                if (listener != null) {
                    String errorMsg = activity.getResources().getString(R.string.error_server_error);
                    listener.onError(errorMsg);
                }
            }
        }
    }

}
