/*
 * Middle-button handler of the social prompt: it opens a Google+ page through an ACTION_VIEW
 * intent, marks the prompt as done, logs the choice and closes the dialog.
 */
package com.sothree.umano.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.sothree.umano.dialog.AlertDialog;

final class FacebookGplusListener implements View.OnClickListener {
    final FragmentActivity activity;
    final SharedPreferences prefs;
    final AlertDialog builder;

    FacebookGplusListener(FragmentActivity activity, SharedPreferences prefs, AlertDialog builder) {
        this.activity = activity;
        this.prefs = prefs;
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://plus.google.com/123456789012345678901/posts"));
        activity.startActivityForResult(browserIntent, 0);

        // Written after the page is launched, so choosing this button ends the prompt just as
        // dismissing does, and showFacebookPrompt will not offer it again.
        EditorCompat.applyPreferences(prefs.edit().putBoolean("facebook_dontshowagain", true));

        MixpanelTracker.getInstance(activity).track("alert.facebook_like.gplus");

        builder.dismiss();
    }
}
