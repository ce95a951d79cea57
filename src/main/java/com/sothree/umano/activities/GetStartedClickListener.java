/*
 * Starts registration without a promo code when the fragment is attached to a StartupActivity; a
 * detached fragment or any other host activity makes the tap do nothing.
 */
package com.sothree.umano.activities;

import android.view.View;

class GetStartedClickListener implements View.OnClickListener {
    final StartupPageFragment fragment;

    GetStartedClickListener(StartupPageFragment startupPageFragment) {
        this.fragment = startupPageFragment;
    }

    @Override
    public void onClick(View v) {
        if (this.fragment.getActivity() != null && (this.fragment.getActivity() instanceof StartupActivity)) {
            ((StartupActivity) this.fragment.getActivity()).startRegistration(null);
        }
    }
}
