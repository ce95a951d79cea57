/*
 * Receives the code typed into the referral dialog and stores it under "EXTRA_REFERRAL_CODE". It
 * then shows a loading state and restarts the fragment's redeem loader, and handleLoadResult ends
 * that loading state when the result arrives.
 */
package com.sothree.umano.fragments;

import android.os.Bundle;

import com.sothree.umano.dialog.ReferralCodeCallback;

class PromoCodeCallback implements ReferralCodeCallback {
    final NotificationsFragment fragment;

    PromoCodeCallback(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCodeEntered(String code) {
        Bundle args = new Bundle();
        args.putString("EXTRA_REFERRAL_CODE", code);
        fragment.updateLoadingState(true);
        // restartLoader drops any earlier redeem request, so only the newest code is sent.
        fragment.getLoaderManager().restartLoader(NotificationsFragment.LOADER_NOTIFICATIONS_REDEEM_CODE, args, fragment);
    }
}
