/*
 * Receives the text typed into the referral code dialog when OK is pressed.
 */
package com.sothree.umano.dialog;

public interface ReferralCodeCallback {
    void onCodeEntered(String code);
}
