/*
 * Prompts the user to sign up, showing a message resource with a later button and a sign-up
 * button. Both buttons receive the same from tag for their tracking events. The sign-up listener
 * reaches the activity through listenerRef.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.login.BrowseView;

import java.lang.ref.WeakReference;

public class SignupDialog extends BaseDialog {

    /**
     * The activity as a BrowseView, held weakly, or null when the activity is not one;
     * SignupButtonClickListener reads it.
     */
    final WeakReference<BrowseView> listenerRef;

    public SignupDialog(Activity activity, int messageId, String from) {
        super(activity);

        if (activity instanceof BrowseView) {
            listenerRef = new WeakReference<>((BrowseView) activity);
        } else {
            listenerRef = null;
        }

        UmanoApplication application = (UmanoApplication) activity.getApplication();

        setContentView(R.layout.dialog_signup);
        TextView header = (TextView) findViewById(R.id.lbl_dialog_header);
        header.setTypeface(application.getTypeface("Regular"));
        TextView text = (TextView) findViewById(R.id.lbl_dialog_text);
        text.setTypeface(application.getTypeface("Light"));
        // messageId is a string resource id, not literal text.
        text.setText(messageId);
        Button laterButton = (Button) findViewById(R.id.btn_later);
        laterButton.setTypeface(application.getTypeface("Light"));
        laterButton.setOnClickListener(new SignupLaterClickListener(this, activity, from));
        Button okButton = (Button) findViewById(R.id.btn_signup);
        okButton.setTypeface(application.getTypeface("Light"));
        okButton.setText(R.string.btn_sign_up);
        okButton.setOnClickListener(new SignupButtonClickListener(this, activity, from));
    }
}
