/*
 * Callbacks FacebookLoginHelper calls when login starts, succeeds, or fails.
 */
package com.sothree.umano.login;

import com.sothree.umano.data.User;

public interface FacebookLoginListener {

    void onLoginStarted();

    void onLoginSucceeded(User user);

    void onLoginFailed(String error);
}
