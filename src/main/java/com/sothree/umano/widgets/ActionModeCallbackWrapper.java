package com.sothree.umano.widgets;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Passes every call on to the web view's own callback, and tells the view's listener, when there
 * is one, that the action mode started or finished.
 */
class ActionModeCallbackWrapper implements ActionMode.Callback {

    final UmanoWebView webView;
    final ActionMode.Callback callback;

    ActionModeCallbackWrapper(UmanoWebView webView, ActionMode.Callback callback) {
        this.webView = webView;
        this.callback = callback;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        boolean created = callback.onCreateActionMode(mode, menu);
        if (created && webView.actionModeListener != null) {
            webView.actionModeListener.onActionModeStarted(mode);
        }
        return created;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return callback.onPrepareActionMode(mode, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return callback.onActionItemClicked(mode, item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        callback.onDestroyActionMode(mode);
        if (webView.actionModeListener != null) {
            webView.actionModeListener.onActionModeFinished(mode);
        }
    }
}
