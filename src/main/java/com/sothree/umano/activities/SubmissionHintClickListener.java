/*
 * Dismisses the submission hint on tap. It sets the app's "UmanoHintSubmit" flag, hides the hint
 * layout and shows the submit field with focus.
 */
package com.sothree.umano.activities;

import android.view.View;

import com.sothree.umano.UmanoApplication;

class SubmissionHintClickListener implements View.OnClickListener {
    final SubmissionActivity activity;
    final UmanoApplication app;

    SubmissionHintClickListener(SubmissionActivity submissionActivity, UmanoApplication umanoApplication) {
        this.activity = submissionActivity;
        this.app = umanoApplication;
    }

    @Override
    public void onClick(View v) {
        this.app.setFlag("UmanoHintSubmit", true);
        this.activity.hintLayout.setVisibility(View.GONE);
        this.activity.submitText.setVisibility(View.VISIBLE);
        // Focus is requested after the field is made visible, since a hidden view cannot take
        // focus.
        this.activity.submitText.requestFocus();
    }
}
