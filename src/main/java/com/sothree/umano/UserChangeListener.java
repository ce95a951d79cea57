/*
 * Callback run by UmanoApplication.setCurrentUser with the previous and the new user, after the
 * new user is saved; either can be null.
 */
package com.sothree.umano;

import com.sothree.umano.data.User;

public interface UserChangeListener {

    public void onUserChanged(User previousUser, User currentUser);
}
