/*
 * Receives scroll offset changes, new values then old, from an ObservableScrollView.
 */
package com.sothree.umano.widgets;

public interface ScrollListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
