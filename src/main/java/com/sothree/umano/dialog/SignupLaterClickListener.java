/*
 * Later action of SignupDialog: closes the dialog and logs the close event with the from tag,
 * without opening sign-up.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.view.View;

import com.sothree.umano.util.MixpanelTracker;

class SignupLaterClickListener implements View.OnClickListener {

    final SignupDialog dialog;
    final Activity activity;
    final String from;

    SignupLaterClickListener(SignupDialog dialog, Activity activity, String from) {

        this.dialog = dialog;
        this.activity = activity;
        this.from = from;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        MixpanelTracker.getInstance(activity).track("card.signup.close", "from", from);
    }
}
