/*
 * Re-enables the comment input after every edit to its text, whatever the new content is; the
 * before-change and on-change callbacks do nothing.
 */
package com.sothree.umano.activities;

import android.text.Editable;
import android.text.TextWatcher;

class CommentsTextWatcher implements TextWatcher {
    final CommentsActivity activity;

    CommentsTextWatcher(CommentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs even when the edit leaves the field empty, so the input is enabled in that case
        // too.
        activity.setInputEnabled(true);
    }
}
