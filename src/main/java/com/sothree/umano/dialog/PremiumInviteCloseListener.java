/*
 * On close, dismisses the invite dialog and logs an "invite.close" Mixpanel event, tagged with the
 * source string given when the dialog was built.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.view.View;

import com.sothree.umano.util.MixpanelTracker;

class PremiumInviteCloseListener implements View.OnClickListener {

    final PremiumInviteDialog dialog;
    final Activity activity;
    final String source;

    PremiumInviteCloseListener(PremiumInviteDialog dialog, Activity activity, String source) {
        this.dialog = dialog;
        this.activity = activity;
        this.source = source;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        MixpanelTracker.getInstance(activity).track("invite.close", "from", source);
    }
}
