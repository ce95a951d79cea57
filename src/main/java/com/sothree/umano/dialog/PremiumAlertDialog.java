/*
 * Shows a premium alert with a given header and an HTML-formatted message, closed by a single
 * button. The layout is set and filled only when the application has a current user; with no user,
 * no content view is set at all.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.text.Html;
import android.widget.Button;
import android.widget.TextView;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.User;

public class PremiumAlertDialog extends BaseDialog {

    public PremiumAlertDialog(Activity activity, String header, String message) {
        super(activity);
        UmanoApplication app = (UmanoApplication) activity.getApplication();
        User user = app.getCurrentUser();

        if (user != null) {
            setContentView(R.layout.dialog_alert_premium);

            TextView lblHeader = (TextView) findViewById(R.id.lbl_dialog_header);
            lblHeader.setTypeface(app.getTypeface("Regular"));
            lblHeader.setText(header);

            TextView lblMessage = (TextView) findViewById(R.id.lbl_dialog_text);
            lblMessage.setTypeface(app.getTypeface("Light"));
            // The message is parsed as HTML, so tags in it render as formatting.
            lblMessage.setText(Html.fromHtml(message));

            Button btnOk = (Button) findViewById(R.id.btn_sounds_good);
            btnOk.setTypeface(app.getTypeface("Light"));
            btnOk.setOnClickListener(new PremiumAlertDismissListener(this));
        }
    }
}
