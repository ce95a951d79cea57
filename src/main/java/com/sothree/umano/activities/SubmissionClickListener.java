/*
 * Submits the current text of the activity's submit field when clicked, the same call the editor's
 * done action makes.
 */
package com.sothree.umano.activities;

import android.view.View;

class SubmissionClickListener implements View.OnClickListener {
    final SubmissionActivity activity;

    SubmissionClickListener(SubmissionActivity submissionActivity) {
        this.activity = submissionActivity;
    }

    @Override
    public void onClick(View v) {
        this.activity.showSubmission(this.activity.submitText.getText().toString());
    }
}
