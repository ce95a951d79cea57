/*
 * Reacts to Facebook login on the settings screen. Login start shows the refresh indicator.
 * Success and failure both clear this listener from the connector, update the fragment's user
 * (null on failure) and hide the indicator.
 */
package com.sothree.umano.fragments;

import com.sothree.umano.data.User;
import com.sothree.umano.login.FacebookLoginListener;

class SettingsAccountListener implements FacebookLoginListener {

    final SettingsFragment fragment;

    SettingsAccountListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoginSucceeded(User user) {
        if (fragment.facebookConnector != null) {
            fragment.facebookConnector.setListener(null);
        }
        fragment.updateUser(user);
        fragment.hideRefreshing();
    }

    @Override
    public void onLoginStarted() {
        fragment.showRefreshing();
    }

    @Override
    public void onLoginFailed(String errorMessage) {
        if (fragment.facebookConnector != null) {
            fragment.facebookConnector.setListener(null);
        }
        fragment.updateUser(null);
        fragment.hideRefreshing();
    }
}
