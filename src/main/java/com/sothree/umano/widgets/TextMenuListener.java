/*
 * Told after a MonitoringEditText performs a cut, copy or paste from its menu.
 */
package com.sothree.umano.widgets;

public interface TextMenuListener {
    void onCut();
    void onCopy();
    void onPaste();
}
