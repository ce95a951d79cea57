// Stand-in for an unnamed user/crash-reporting SDK (placeholder): it is told of the user and
// reports nothing anywhere.
package com.reporting.tracking;

public final class UserReporter {

    public static void setUserEmail(String email) {
    }

    public static void setUserId(String id) {
    }
}
