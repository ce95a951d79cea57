/*
 * On OK, closes the dialog and passes the field's current text, which may be empty, to the
 * dialog's callback; that callback must be non-null.
 */
package com.sothree.umano.dialog;

import android.view.View;
import android.widget.EditText;

class ReferralCodeOkListener implements View.OnClickListener {

    final ReferralCodeDialog dialog;
    final EditText input;

    ReferralCodeOkListener(ReferralCodeDialog dialog, EditText input) {
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        dialog.listener.onCodeEntered(input.getText().toString());
    }
}
