package com.sothree.umano.dialog;

import android.app.Activity;
import android.view.View;

import com.sothree.umano.util.MixpanelTracker;

/**
 * Closes the dialog and logs the upgrade action. If the BrowseView host is still alive, it is then
 * told inviteFriends(true).
 */
class PremiumEnrollUpgradeListener implements View.OnClickListener {

    final PremiumEnrollDialog dialog;
    final Activity activity;
    final String source;

    PremiumEnrollUpgradeListener(PremiumEnrollDialog dialog, Activity activity, String source) {
        this.dialog = dialog;
        this.activity = activity;
        this.source = source;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        MixpanelTracker.getInstance(activity).track("card.premium.action", "from", source);
        // The reference is null for other hosts and cleared once the activity is collected.
        if (dialog.activityRef != null && dialog.activityRef.get() != null) {
            dialog.activityRef.get().inviteFriends(true);
        }
    }
}
