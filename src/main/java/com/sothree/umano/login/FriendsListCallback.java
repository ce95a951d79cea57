/*
 * Receives the friend list from the Graph request sent by FacebookLoginHelper.requestFriends. A
 * failed request or a null list ends the login as a failure. Otherwise the list is stored on the
 * helper and loader 13 is started to send the friends to the API.
 */
package com.sothree.umano.login;

import android.support.v4.app.FragmentActivity;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;

import java.util.List;

class FriendsListCallback implements Request.GraphUserListCallback {

    final FacebookLoginHelper loginHelper;

    FriendsListCallback(FacebookLoginHelper loginHelper) {
        this.loginHelper = loginHelper;
    }

    @Override
    public void onCompleted(List<GraphUser> friends, Response response) {

        if (response.getError() != null || friends == null) {
            // The Graph error message is used when there is one; a null list with no error gets a
            // fixed message.
            String error;
            // request failed due to an error
            if (response.getError() != null) {
                error = response.getError().getErrorMessage();
            } else {
                error = "failed to fetch friends";
            }
            loginHelper.onLoginResult(false, error);
            return;
        }

        // This must be stored before restarting loader 13, because its onCreateLoader reads the
        // helper's friends field.
        loginHelper.friends = friends;

        FragmentActivity activity = loginHelper.activityRef.get();
        // With no activity left, the login simply stops here without reporting a result.
        if (activity != null) {
            activity.getSupportLoaderManager().restartLoader(13, null, loginHelper);
        }
    }
}
