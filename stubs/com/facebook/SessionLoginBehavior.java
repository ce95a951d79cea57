// Stand-in for the Facebook Android SDK 3.x (sign-in service, not rebuilt): how a session asks for login.
// The stand-in has no login screen, so the behaviour changes nothing.
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
