/*
 * Closes the alarm dialog without touching any alarm state, so an existing alarm stays as it was.
 */
package com.sothree.umano.dialog;

import android.view.View;

class AlarmDismissClickListener implements View.OnClickListener {

    final AlarmDialog dialog;

    AlarmDismissClickListener(AlarmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
