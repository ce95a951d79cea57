// Stand-in for the Facebook Android SDK 3.x (sign-in service, not rebuilt): the error of a Graph request.
package com.facebook;

public class FacebookRequestError {

    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
