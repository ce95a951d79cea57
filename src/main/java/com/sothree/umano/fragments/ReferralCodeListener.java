/*
 * Takes a code from the referral dialog, puts the fragment into its loading state and redraws it,
 * then restarts the fragment's loader with id 2 and the code in its arguments.
 */
package com.sothree.umano.fragments;

import android.os.Bundle;

import com.sothree.umano.dialog.ReferralCodeCallback;

class ReferralCodeListener implements ReferralCodeCallback {

    final PremiumFragment fragment;

    ReferralCodeListener(PremiumFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCodeEntered(String referralCode) {
        final Bundle args = new Bundle();
        args.putString("extra_referral_code", referralCode);
        fragment.loading = true;
        fragment.updateView(fragment.getView());
        // restartLoader discards any earlier loader with this id, so each entered code is loaded
        // anew.
        fragment.getLoaderManager().restartLoader(2, args, fragment);
    }
}
