/*
 * Records a promo-code tap and opens a referral code dialog for the fragment's activity; the code
 * entered there goes to PromoCodeEntryCallback to start registration.
 */
package com.sothree.umano.activities;

import android.view.View;

import com.sothree.umano.dialog.ReferralCodeDialog;
import com.sothree.umano.util.MixpanelTracker;

class StartupPromoCodeClickListener implements View.OnClickListener {
    final StartupPageFragment fragment;

    StartupPromoCodeClickListener(StartupPageFragment startupPageFragment) {
        this.fragment = startupPageFragment;
    }

    @Override
    public void onClick(View v) {
        MixpanelTracker.getInstance(this.fragment.getActivity()).track("login.promo_code.tap");
        new ReferralCodeDialog(this.fragment.getActivity(), null, new PromoCodeEntryCallback(this)).show();
    }
}
