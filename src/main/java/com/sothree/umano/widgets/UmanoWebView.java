/*
 * A WebView that routes every action mode it starts through an ActionModeCallbackWrapper built
 * from this view and the caller's callback. The listener given to setOnActionModeListener is kept
 * in a package-visible field.
 */
package com.sothree.umano.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.webkit.WebView;

public class UmanoWebView extends WebView {

    ActionModeListener actionModeListener;

    public UmanoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnActionModeListener(ActionModeListener listener) {
        this.actionModeListener = listener;
    }

    @SuppressLint("NewApi")
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        ActionModeCallbackWrapper callbackWrapper = new ActionModeCallbackWrapper(this, callback);
        return super.startActionMode(callbackWrapper);
    }
}
