// Stand-in for the Facebook Android SDK 3.x (sign-in service, not rebuilt): ties an activity to
// the active session. While the activity is resumed its callback follows the active session, so a
// session set active then (a new login) reports to it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        if (callback != null && !Session.activeSessionCallbacks.contains(callback)) {
            Session.activeSessionCallbacks.add(callback);
            Session session = Session.getActiveSession();
            if (session != null) {
                session.addCallback(callback);
            }
        }
    }

    public void onPause() {
        Session.activeSessionCallbacks.remove(callback);
    }

    public void onDestroy() {
        Session.activeSessionCallbacks.remove(callback);
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(callback);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        Session session = Session.getActiveSession();
        if (session != null) {
            Session.saveSession(session, outState);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
