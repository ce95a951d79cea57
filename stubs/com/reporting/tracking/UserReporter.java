// Stand-in for an unnamed user/crash-reporting SDK (placeholder): it keeps the user it is told of
// and reports nothing anywhere.
package com.reporting.tracking;

public final class UserReporter {

    private static String userEmail;
    private static String userId;

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void setUserId(String id) {
        userId = id;
    }
}
