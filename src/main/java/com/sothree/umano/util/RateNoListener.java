/*
 * Cancel ("never") handler of the rate prompt: it sets dontshowagain so showRatePrompt stops
 * showing, logs the refusal and closes the dialog.
 */
package com.sothree.umano.util;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.sothree.umano.dialog.AlertDialog;

final class RateNoListener implements View.OnClickListener {
    final SharedPreferences prefs;
    final FragmentActivity activity;
    final AlertDialog builder;

    RateNoListener(SharedPreferences prefs, FragmentActivity activity, AlertDialog builder) {
        this.prefs = prefs;
        this.activity = activity;
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        // Once this is set, the shouldPrompt chain moves past rating to the submit, invite and
        // social prompts for users with enough listens.
        EditorCompat.applyPreferences(prefs.edit().putBoolean("dontshowagain", true));
        MixpanelTracker.getInstance(activity).track("alert.rate.no");
        builder.dismiss();
    }
}
