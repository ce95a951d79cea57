/*
 * Asks for a referral code in an editable field, prefilled when a code is passed. OK closes the
 * dialog and hands the field's text to the callback, while cancel just closes it. When the dialog
 * is shown, the soft keyboard is requested for the field.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;

public class ReferralCodeDialog extends BaseDialog {

    /**
     * The OK listener calls this without a null check, so a callback must be supplied.
     */
    public ReferralCodeCallback listener;

    public ReferralCodeDialog(Activity activity, String code, ReferralCodeCallback callback) {
        super(activity);
        this.listener = callback;
        final UmanoApplication app = (UmanoApplication) activity.getApplication();
        setContentView(R.layout.dialog_referral_code);

        ((TextView) findViewById(R.id.lbl_dialog_header)).setTypeface(app.getTypeface("Regular"));

        final EditText lblReferralCode = (EditText) findViewById(R.id.lbl_referral_code);
        lblReferralCode.setTypeface(app.getTypeface("Light"));
        if (code != null) {
            lblReferralCode.setText(code);
        }
        // getDimension returns pixels as a float and the cast truncates, so 16.5 px becomes 16.
        int padding = (int) activity.getResources().getDimension(R.dimen.standard_margin);
        lblReferralCode.setPadding(padding, padding, padding, padding);

        Button btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setTypeface(app.getTypeface("Light"));
        btnOk.setOnClickListener(new ReferralCodeOkListener(this, lblReferralCode));

        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setTypeface(app.getTypeface("Light"));
        btnCancel.setOnClickListener(new ReferralCodeCancelListener(this));

        setOnShowListener(new ReferralCodeShowListener(this, activity, lblReferralCode));
    }
}
