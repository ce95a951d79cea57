package com.sothree.umano.widgets;

import android.view.ActionMode;

/**
 * Hears the text selection mode of an UmanoWebView start and finish.
 */
public interface ActionModeListener {

    void onActionModeStarted(ActionMode mode);

    void onActionModeFinished(ActionMode mode);
}
