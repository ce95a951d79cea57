/*
 * Receives a share's outcome: network plus message, or error text.
 */
package com.sothree.umano.login;

public interface ShareCallback {
    void onShared(String network, String text);
    void onError(String text);
}
