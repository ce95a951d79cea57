/*
 * Receives the Facebook profile from the Graph request sent by FacebookLoginHelper.requestMe. An
 * error, a missing profile, or an empty email ends the login as a failure. Otherwise the profile
 * is stored on the helper and a loader is started: lookup (10) when the helper has no user, update
 * (14) when it has one.
 */
package com.sothree.umano.login;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;

class LoginUserCallback implements Request.GraphUserCallback {
    final FacebookLoginHelper loginHelper;

    LoginUserCallback(final FacebookLoginHelper loginHelper) {
        this.loginHelper = loginHelper;
    }

    @Override
    public void onCompleted(GraphUser graphUser, Response response) {

        String error = null;

        // request failed due to an error
        if (response.getError() != null) {
            error = response.getError().getErrorMessage();
        }

        if (response.getError() != null || graphUser == null) {
            // The error stays null when only the profile is missing, so onLoginResult logs
            // "Unknown error."
            loginHelper.onLoginResult(false, error);
            return;
        }

        // Registration sends the email, so a profile without one cannot go on.
        if (TextUtils.isEmpty((String) graphUser.getProperty("email"))) {
            loginHelper.onLoginResult(false, "Facebook account doesn't have a valid email");
            return;
        }

        FragmentActivity activity = loginHelper.activityRef.get();
        if (activity == null) {
            return;
        }
        // This is set before a loader restarts, because onCreateLoader reads the profile from this
        // field.
        loginHelper.graphUser = graphUser;

        if (loginHelper.user == null) {
            activity.getSupportLoaderManager().restartLoader(10, null, loginHelper);
        } else {
            activity.getSupportLoaderManager().restartLoader(14, null, loginHelper);
        }

        // Clearing the session lets requestFriends pass its own session check later with the same
        // session.
        loginHelper.session = null;
    }
}
