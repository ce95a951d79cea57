/*
 * Sign-up action of SignupDialog: closes it, logs the action tagged with the caller's from value,
 * then opens sign-up through the activity the dialog holds weakly.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.view.View;

import com.sothree.umano.util.MixpanelTracker;

class SignupButtonClickListener implements View.OnClickListener {

    final SignupDialog dialog;
    final Activity activity;
    final String from;

    SignupButtonClickListener(SignupDialog dialog, Activity activity, String from) {

        this.dialog = dialog;
        this.activity = activity;
        this.from = from;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        MixpanelTracker.getInstance(activity).track("card.signup.action", "from", from);
        // listenerRef is null when the activity is not a BrowseView, and its referent may already
        // have been collected.
        if (dialog.listenerRef != null && dialog.listenerRef.get() != null) {
            dialog.listenerRef.get().showSignUp("dialog");
        }
    }
}
