/*
 * Once the referral dialog is on screen, asks the input method manager to show the soft keyboard
 * for the code field. Doing this on show rather than in the constructor means the field's window
 * exists when the request is made.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class ReferralCodeShowListener implements DialogInterface.OnShowListener {

    final ReferralCodeDialog dialog;
    final Activity activity;
    final EditText input;

    ReferralCodeShowListener(ReferralCodeDialog dialog, Activity activity, EditText input) {
        this.dialog = dialog;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not explicitly made by the user, so the system may
        // decline to show the keyboard.
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }
}
