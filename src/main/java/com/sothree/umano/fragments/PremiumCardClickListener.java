/*
 * Handles a tap on the premium card. With a live host activity, it logs a "nav.premium" event and
 * calls the activity's setVisible2 with false; otherwise the tap is ignored.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.util.MixpanelTracker;

class PremiumCardClickListener implements View.OnClickListener {

    final NotificationsFragment fragment;

    PremiumCardClickListener(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.activityRef == null || fragment.activityRef.get() == null) return;

        MixpanelTracker.getInstance(fragment.getActivity()).track("nav.premium");
        fragment.activityRef.get().setVisible2(false);
    }
}
