/*
 * Forwards each Facebook session status change, with its state and any exception, to the owning
 * activity's onFacebookSessionStateChanged.
 */
package com.sothree.umano.activities;

import com.facebook.Session;
import com.facebook.SessionState;

class FacebookSessionCallback implements Session.StatusCallback {

    final BaseActivity activity;

    FacebookSessionCallback(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        activity.onFacebookSessionStateChanged(session, state, exception);
    }
}
