/*
 * Hides search a short while after the search view loses focus. Each focus change cancels any
 * pending hide first, so regaining focus within the 200 ms delay keeps the search open.
 */
package com.sothree.umano.activities;

import android.view.View;

 class SearchFocusListener implements View.OnFocusChangeListener {
     final HomeActivity activity;

     SearchFocusListener(HomeActivity activity) {
         this.activity = activity;
     }

     @Override
     public void onFocusChange(View v, boolean hasFocus) {
         if (activity.pendingSearchHide != null) {
             activity.pendingSearchHide.cancel();
             activity.pendingSearchHide = null;
         }
         if (!hasFocus) {
             activity.pendingSearchHide = new HideSearchRunnable(this);
             // Posting on the search view runs the hide on its UI thread.
             activity.searchView.postDelayed(activity.pendingSearchHide, 200L);
         }
     }
 }
