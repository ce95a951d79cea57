/*
 * Opens sign-in from the startup page's existing-account label, doing nothing when the fragment is
 * detached or hosted by an activity other than StartupActivity.
 */
package com.sothree.umano.activities;

import android.view.View;

class StartupExistingAccountClickListener implements View.OnClickListener {
    final StartupPageFragment fragment;

    StartupExistingAccountClickListener(StartupPageFragment startupPageFragment) {
        this.fragment = startupPageFragment;
    }

    @Override
    public void onClick(View v) {
        if (this.fragment.getActivity() != null && (this.fragment.getActivity() instanceof StartupActivity)) {
            ((StartupActivity) this.fragment.getActivity()).showSignIn();
        }
    }
}
