package com.sothree.umano.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the given text and image views from a(); b() leaves them as they are.
 */
class ShowViewsCallback implements com.d.b.k {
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
    public void a() {
        textView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void b() {
        // Do nothing
    }
}
