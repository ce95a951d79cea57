/*
 * Lets the keyboard's done action submit the entered text, as the submit click does.
 */
package com.sothree.umano.activities;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class SubmissionEditorActionListener implements TextView.OnEditorActionListener {
    final SubmissionActivity activity;

    SubmissionEditorActionListener(SubmissionActivity submissionActivity) {
        this.activity = submissionActivity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // The "done" action hides the keyboard and submits.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            ((InputMethodManager) this.activity.getSystemService("input_method")).hideSoftInputFromWindow(this.activity.submitText.getWindowToken(), 0);
            this.activity.showSubmission(this.activity.submitText.getText().toString());
            // Returning true consumes the action; any other action returns false, so the default
            // editor handling still runs.
            return true;
        }
        return false;
    }
}
