/*
 * Bound to one user when a facepile picture is built, and hands that user to the host's
 * onUserSelected on each tap.
 */
package com.sothree.umano.widgets;

import android.view.View;

import com.sothree.umano.data.User;

class UserClickListener implements View.OnClickListener {

    final ClipDetailView view;
    final User user;

    UserClickListener(ClipDetailView view, User user) {
        this.view = view;
        this.user = user;
    }

    @Override
    public void onClick(View v) {
        if (view.callbacks != null)
            view.callbacks.onUserSelected(user);
    }
}
