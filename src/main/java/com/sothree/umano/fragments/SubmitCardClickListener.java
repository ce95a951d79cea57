/*
 * Handles a tap on the submit card by asking the host activity to show its submission screen.
 * Without a live activity reference, the tap is ignored.
 */
package com.sothree.umano.fragments;

import android.view.View;

class SubmitCardClickListener implements View.OnClickListener {

    final NotificationsFragment fragment;

    SubmitCardClickListener(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.activityRef == null || fragment.activityRef.get() == null) return;
        fragment.activityRef.get().showSubmission();
    }
}
