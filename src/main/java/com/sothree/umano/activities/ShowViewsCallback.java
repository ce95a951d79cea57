package com.sothree.umano.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the given text and image views from onSuccess(); onError() leaves them as they are.
 */
class ShowViewsCallback implements com.squareup.picasso.Callback {
    final OnboardingActivity activity;
    final TextView textView;
    final ImageView imageView;

    ShowViewsCallback(OnboardingActivity activity, TextView textView,
                      ImageView imageView)
    {
        this.activity = activity;
        this.textView = textView;
        this.imageView = imageView;
    }

    @Override
    public void onSuccess() {
        textView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError() {
        // Do nothing
    }
}
