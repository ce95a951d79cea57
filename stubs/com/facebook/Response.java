// Stand-in for the Facebook Android SDK 3.x (sign-in service, not rebuilt): the answer to a Graph request.
package com.facebook;

public class Response {

    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    /** Null when the request succeeded. */
    public FacebookRequestError getError() {
        return error;
    }
}
