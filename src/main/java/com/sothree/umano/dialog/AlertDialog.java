/*
 * Builds a generic alert from the dialog_alert layout with a header, an optional HTML body and up
 * to three buttons: cancel, middle and ok. A null label hides its button. Only cancel gets a click
 * handler here, so callers must attach handlers for ok and middle through the setters after
 * construction. When the middle button is absent, the other two are resized to share the row
 * equally.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;

public class AlertDialog extends BaseDialog {

    private final Button cancelButton;
    private final Button midButton;
    private final Button okButton;
    private final EditText promptField;

    public AlertDialog(Activity activity, String headerText, String body, String midText, String okText) {
        // Shorthand that supplies the localized lbl_cancel string as the cancel label, so this
        // form always shows a cancel button.
        this(activity, headerText, body, midText, okText, activity.getString(R.string.lbl_cancel));
    }

    public AlertDialog(Activity activity, String headerText, String body, String midText, String okText, String cancelText) {
        super(activity);

        UmanoApplication application = (UmanoApplication) activity.getApplication();

        setContentView(R.layout.dialog_alert);
        TextView header = (TextView) findViewById(R.id.lbl_dialog_header);
        header.setTypeface(application.getTypeface("Regular"));

        header.setText(headerText);
        TextView text = (TextView) findViewById(R.id.lbl_dialog_text);
        if (body != null) {
            text.setTypeface(application.getTypeface("Light"));
            // The body is parsed as HTML, so markup in it is rendered rather than shown as literal
            // tags.
            text.setText(Html.fromHtml(body));
        } else {
            // Without a body, the text and its divider are both hidden so no empty gap remains.
            text.setVisibility(View.GONE);
            findViewById(R.id.text_divider).setVisibility(View.GONE);
        }

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setTypeface(application.getTypeface("Light"));
        if (cancelText != null) {
            cancelButton.setText(cancelText);
            cancelButton.setOnClickListener(new AlertCancelClickListener(this));
        } else {
            cancelButton.setVisibility(View.GONE);
        }

        okButton = (Button) findViewById(R.id.btn_ok);
        okButton.setTypeface(application.getTypeface("Light"));
        if (okText != null) {
            okButton.setText(okText);
        } else {
            okButton.setVisibility(View.GONE);
        }

        midButton = (Button) findViewById(R.id.btn_mid);
        midButton.setTypeface(application.getTypeface("Light"));
        if (midText != null) {
            midButton.setText(midText);
        } else {
            // A width of 0 with weight 1.0 makes each remaining button take half the row; both
            // buttons are given the same params instance.
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            cancelButton.setLayoutParams(dividerParams);
            okButton.setLayoutParams(dividerParams);
            findViewById(R.id.btn_mid_divider).setVisibility(View.GONE);
            midButton.setVisibility(View.GONE);
        }

        promptField = (EditText) findViewById(R.id.text_prompt);
        promptField.setTypeface(application.getTypeface("Light"));
    }

    public void setCancelListener(View.OnClickListener clickListener) {
        // Replaces the AlertCancelClickListener that the constructor attached, if it attached one.
        cancelButton.setOnClickListener(clickListener);
    }

    public void setMidListener(View.OnClickListener clickListener) {
        midButton.setOnClickListener(clickListener);
    }

    public void setOkListener(View.OnClickListener clickListener) {
        okButton.setOnClickListener(clickListener);
    }

}
