package com.sothree.umano.fragments;

import com.sothree.umano.data.User;

/**
 * The result of a Google+ sign-in through ContentFragment.
 */
public interface GPlusSignInCallback {

    /**
     * The app user for the Google account, and the connected client.
     */
    void onSignedIn(User user, com.google.android.gms.plus.a_2 plusClient);

    void onSignInFailed();
}
