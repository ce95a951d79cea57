/*
 * Close handler of the submit prompt: it sets submit_dontshowagain just as the action button does,
 * so declining also ends the prompt, then logs the close and dismisses the dialog.
 */
package com.sothree.umano.util;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.sothree.umano.dialog.AlertDialog;

final class SubmitDismissListener implements View.OnClickListener {
    final SharedPreferences prefs;
    final FragmentActivity activity;
    final AlertDialog builder;

    SubmitDismissListener(SharedPreferences prefs, FragmentActivity activity, AlertDialog builder) {
        this.prefs = prefs;
        this.activity = activity;
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        EditorCompat.applyPreferences(prefs.edit().putBoolean("submit_dontshowagain", true));
        MixpanelTracker.getInstance(activity).track("card.request.close");
        builder.dismiss();
    }
}
