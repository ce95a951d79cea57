/*
 * Action handler of the submit prompt: it opens SubmissionActivity, sets submit_dontshowagain so
 * showSubmitPrompt stops offering it, logs the action and closes the dialog.
 */
package com.sothree.umano.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.sothree.umano.activities.SubmissionActivity;
import com.sothree.umano.dialog.AlertDialog;

final class SubmitActionListener implements View.OnClickListener {
    final FragmentActivity activity;
    final SharedPreferences prefs;
    final AlertDialog builder;

    SubmitActionListener(FragmentActivity activity, SharedPreferences prefs, AlertDialog builder) {
        this.activity = activity;
        this.prefs = prefs;
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, SubmissionActivity.class);
        activity.startActivityForResult(intent, 0);

        // Set only when a button is pressed, not when AppRater shows the prompt, so this handler
        // and SubmitDismissListener are what end the prompt.
        EditorCompat.applyPreferences(prefs.edit().putBoolean("submit_dontshowagain", true));

        MixpanelTracker.getInstance(activity).track("card.request.action");

        builder.dismiss();
    }
}
