/*
 * Connects the submission screen to PreviewLoader. It builds a loader from the URL in the
 * arguments bundle. When the preview arrives, it fills the activity's title, source and image
 * views and enables the submit item, or records a failure and shows an error; results are applied
 * only while the activity is resumed.
 */
package com.sothree.umano.activities;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.view.View;

import com.sothree.umano.R;
import com.sothree.umano.util.MixpanelTracker;

class PreviewLoaderCallbacks implements LoaderManager.LoaderCallbacks<PreviewData> {
    final SubmissionActivity activity;

    PreviewLoaderCallbacks(SubmissionActivity submissionActivity) {
        this.activity = submissionActivity;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<PreviewData> loader, PreviewData data) {
        onPreviewLoaded(loader, data);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<PreviewData> loader) {
    }

    @Override
    public android.support.v4.content.Loader<PreviewData> onCreateLoader(int id, Bundle args) {
        // A bundle without an "ExtraUrl" entry yields no loader.
        CharSequence url = args.getCharSequence("ExtraUrl");
        if (url != null) {
            return new PreviewLoader(this.activity, url);
        }
        return null;
    }

    public void onPreviewLoaded(android.support.v4.content.Loader<PreviewData> loader, PreviewData data) {
        // A result arriving while the activity is not resumed is dropped and its loader left in
        // place; otherwise the loader is destroyed first, so the same result is not delivered
        // again.
        if (loader != null && this.activity.isResumed()) {
            this.activity.getSupportLoaderManager().destroyLoader(loader.getId());
            if (this.activity.loadingView != null) {
                if (data != null) {
                    this.activity.submitUrl = data.url;
                    this.activity.loadingView.setVisibility(View.INVISIBLE);
                    this.activity.titleLabel.setText(data.title);
                    this.activity.sourceLabel.setText(data.siteName);
                    if (!TextUtils.isEmpty(data.imageUrl)) {
                        this.activity.previewImage.setVisibility(View.VISIBLE);
                        com.squareup.picasso.Picasso.with(this.activity).load(data.imageUrl).into(this.activity.previewImage);
                    }
                    if (this.activity.submitItem != null) {
                        this.activity.submitItem.setEnabled(true);
                        return;
                    }
                    return;
                }
                // submitUrl is only updated on success, so the failure event carries the URL the
                // activity held before this load.
                MixpanelTracker.getInstance(this.activity).track("submission.preview.fail", "url", this.activity.submitUrl);
                this.activity.showError(R.string.lbl_preview_failed);
            }
        }
    }
}
