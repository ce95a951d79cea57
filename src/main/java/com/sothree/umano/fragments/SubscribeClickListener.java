/*
 * On click, calls setVisible2(true) on the hosting activity, and skips the call when the activity
 * reference is missing or cleared.
 */
package com.sothree.umano.fragments;

import android.view.View;

class SubscribeClickListener implements View.OnClickListener {

    final PremiumFragment fragment;

    SubscribeClickListener(PremiumFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.activityRef != null && fragment.activityRef.get() != null) {
            fragment.activityRef.get().setVisible2(true);
        }
    }
}
