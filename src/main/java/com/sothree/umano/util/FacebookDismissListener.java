/*
 * Cancel handler of the social prompt: it turns the prompt off for good by setting
 * facebook_dontshowagain, logs the refusal, then closes the dialog.
 */
package com.sothree.umano.util;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.sothree.umano.dialog.AlertDialog;

final class FacebookDismissListener implements View.OnClickListener {
    final SharedPreferences prefs;
    final FragmentActivity activity;
    final AlertDialog builder;

    FacebookDismissListener(SharedPreferences prefs, FragmentActivity activity, AlertDialog builder) {
        this.prefs = prefs;
        this.activity = activity;
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        // FacebookGplusListener writes the same flag, so either of these buttons ends the prompt.
        EditorCompat.applyPreferences(prefs.edit().putBoolean("facebook_dontshowagain", true));
        MixpanelTracker.getInstance(activity).track("alert.facebook_like.no");
        builder.dismiss();
    }
}
