/*
 * Resets the submission preview on every edit of the watched text; the before and after callbacks
 * do nothing.
 */
package com.sothree.umano.activities;

import android.text.Editable;
import android.text.TextWatcher;

class SubmissionTextWatcher implements TextWatcher {
    final SubmissionActivity activity;

    SubmissionTextWatcher(SubmissionActivity submissionActivity) {
        this.activity = submissionActivity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Called once per change, including deletions and pastes, so resetPreview can run many
        // times while the user types.
        this.activity.resetPreview();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
