/*
 * Shows the referral invite. It holds a header chosen by the user's premium state, a text naming
 * the referral reward days from the app defaults, an extra line hidden once the first-referral
 * flag is set, and the user's referral code. Opening the dialog logs "invite.render". The invite
 * button, which is disabled when there is no code, and the cancel button get listeners carrying
 * the source, and the invite listener reaches the host through activityRef when the host is a
 * BrowseView.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.User;
import com.sothree.umano.login.BrowseView;
import com.sothree.umano.util.MixpanelTracker;

import java.lang.ref.WeakReference;

public class PremiumInviteDialog extends BaseDialog {

    private final UmanoApplication app;
    private final User user;
    private final TextView inviteButton;

    /**
     * Non-null only when the host is a BrowseView, and held weakly.
     */
    WeakReference<BrowseView> activityRef = null;

    public PremiumInviteDialog(Activity activity, String from) {
        super(activity);
        if (activity instanceof BrowseView) {
            activityRef = new WeakReference<BrowseView>((BrowseView) activity);
        }
        app = (UmanoApplication) activity.getApplication();
        user = app.getCurrentUser();
        setContentView(R.layout.dialog_premium_invite);

        MixpanelTracker.getInstance(activity).track("invite.render", "from", from);

        TextView textView = (TextView) findViewById(R.id.lbl_dialog_header);
        textView.setTypeface(app.getTypeface("Regular"));
        // Users who are not premium, or are premium with no end date, get the first header; only
        // premium users with an end date see the "more" variant. user is dereferenced here, so a
        // current user is required.
        if (!user.isPremium() || user.getPremiumUntil() == null) {
            textView.setText(R.string.dialog_premium_invite_text1);
        } else {
            textView.setText(R.string.dialog_premium_invite_text1_more);
        }

        TextView lblDialogText2 = (TextView) findViewById(R.id.lbl_dialog_text2);
        lblDialogText2.setTypeface(app.getTypeface("Light"));
        // The day count fills the format argument of the string resource.
        lblDialogText2.setText(getContext().getString(R.string.dialog_premium_invite_text2, app.getDefaults().getPremiumReferralDays()));

        TextView lblDialogText3 = (TextView) findViewById(R.id.lbl_dialog_text3);
        lblDialogText3.setTypeface(app.getTypeface("Light"));
        // The extra line shows until this flag is set, and the flag name is used exactly as
        // written.
        lblDialogText3.setVisibility(app.getFlag("UmanoFirstReferraleSent") ? View.GONE : View.VISIBLE);

        TextView lblReferralCode = (TextView) findViewById(R.id.lbl_referral_code);
        lblReferralCode.setTypeface(app.getTypeface("Regular"));
        if (app.getCurrentUser() != null) {
            lblReferralCode.setText(app.getCurrentUser().getReferralCode());
            lblReferralCode.setVisibility(View.VISIBLE);
        } else {
            lblReferralCode.setVisibility(View.GONE);
        }

        inviteButton = (Button) findViewById(R.id.btn_invite);
        inviteButton.setTypeface(app.getTypeface("Light"));
        // With an empty or null code the button is disabled, so the invite listener cannot be
        // reached.
        if (TextUtils.isEmpty(user.getReferralCode())) {
            inviteButton.setEnabled(false);
        }
        inviteButton.setOnClickListener(new PremiumInviteListener(this, activity, from));

        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setTypeface(app.getTypeface("Light"));
        btnCancel.setOnClickListener(new PremiumInviteCloseListener(this, activity, from));
    }
}
