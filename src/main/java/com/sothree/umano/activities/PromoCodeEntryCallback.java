/*
 * Receives the code typed into the referral dialog opened by StartupPromoCodeClickListener and
 * starts registration with it.
 */
package com.sothree.umano.activities;

import android.text.TextUtils;

import com.sothree.umano.dialog.ReferralCodeCallback;
import com.sothree.umano.util.MixpanelTracker;

class PromoCodeEntryCallback implements ReferralCodeCallback {
    final StartupPromoCodeClickListener clickListener;

    PromoCodeEntryCallback(StartupPromoCodeClickListener startupPromoCodeClickListener) {
        this.clickListener = startupPromoCodeClickListener;
    }

    @Override
    public void onCodeEntered(String codeText) {
        // An empty code, or a fragment not attached to a StartupActivity, is ignored with no event
        // recorded; registration starts before the entry event is tracked.
        if (this.clickListener.fragment.getActivity() != null && (this.clickListener.fragment.getActivity() instanceof StartupActivity) && !TextUtils.isEmpty(codeText)) {
            ((StartupActivity) this.clickListener.fragment.getActivity()).startRegistration(codeText);
            MixpanelTracker.getInstance(this.clickListener.fragment.getActivity()).track("login.promo_code.enter");
        }
    }
}
