/*
 * Closes the sleep timer dialog, leaving any running timer untouched and not notifying the
 * callback.
 */
package com.sothree.umano.dialog;

import android.view.View;

class SleepTimerDismissClickListener implements View.OnClickListener {

    final SleepTimerDialog dialog;

    SleepTimerDismissClickListener(SleepTimerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
