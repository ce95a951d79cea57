/*
 * Receives the chosen playlist length, which is the slider progress plus ten.
 */
package com.sothree.umano.dialog;

public interface GenerateTimeCallback {
    void onTimeChosen(int time);
}
