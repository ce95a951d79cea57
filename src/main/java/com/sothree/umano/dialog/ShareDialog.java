/*
 * Offers ways to share a clip: Other, Twitter, Facebook and Google+, plus a dismiss button. Each
 * share button gets its own listener holding the dialog, the activity, the clip and one
 * ShareMessageListener built once here. On Kindle devices the Google+ button is hidden and gets no
 * listener.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Clip;

public class ShareDialog extends BaseDialog {

    public ShareDialog(final Activity activity, final Clip clip) {
        super(activity);
        setContentView(R.layout.dialog_share_via);

        final UmanoApplication app = (UmanoApplication) activity.getApplication();

        ((TextView) findViewById(R.id.lbl_dialog_header)).setTypeface(app.getTypeface("Regular"));

        Button btnCancel = (Button) findViewById(R.id.btn_dismiss);
        btnCancel.setTypeface(app.getTypeface("Light"));
        btnCancel.setOnClickListener(new ShareDismissListener(this));

        // This single instance is shared by all four share listeners.
        final ShareMessageListener listener = new ShareMessageListener(this, activity);
        Button btnOther = (Button) findViewById(R.id.btn_share);
        btnOther.setText("Other");
        btnOther.setOnClickListener(new ShareOtherClickListener(this, activity, clip, listener));

        Button btnTwitter = (Button) findViewById(R.id.btn_share_twitter);
        btnTwitter.setOnClickListener(new ShareTwitterClickListener(this, activity, clip, listener));

        Button btnFacebook = (Button) findViewById(R.id.btn_share_facebook);
        btnFacebook.setOnClickListener(new ShareFacebookClickListener(this, activity, clip, listener));

        Button btnGooglePlus = (Button) findViewById(R.id.btn_share_googleplus);
        if (AppEnvironment.isKindleDevice()) {
            btnGooglePlus.setVisibility(View.GONE);
        } else {
            btnGooglePlus.setOnClickListener(new ShareGooglePlusClickListener(this, activity, clip, listener));
        }
    }
}
