/*
 * OK handler of the rate prompt: it opens the store page with AppRater.openPlayStore, sets
 * dontshowagain so rating is never asked again, closes the dialog and logs the acceptance.
 */
package com.sothree.umano.util;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.sothree.umano.dialog.AlertDialog;

final class RateYesListener implements View.OnClickListener {
    final FragmentActivity activity;
    final SharedPreferences prefs;
    final AlertDialog builder;

    RateYesListener(FragmentActivity activity, SharedPreferences prefs, AlertDialog builder) {
        this.activity = activity;
        this.prefs = prefs;
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        AppRater.openPlayStore(activity);
        // Rating and refusing both set this same flag, so after either one the chain goes on to
        // the later prompts.
        EditorCompat.applyPreferences(prefs.edit().putBoolean("dontshowagain", true));
        builder.dismiss();
        MixpanelTracker.getInstance(activity).track("alert.rate.yes");
    }
}
