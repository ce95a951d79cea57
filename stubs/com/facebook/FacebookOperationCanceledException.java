// Stand-in for the Facebook Android SDK 3.x (sign-in service, not rebuilt): a dialog the person closed.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
