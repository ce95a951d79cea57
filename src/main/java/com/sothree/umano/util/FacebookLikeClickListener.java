/*
 * Dialog button handler that opens the Facebook page in a viewer and saves a flag not to show the
 * prompt again. It also records an analytics event and closes the dialog.
 */
package com.sothree.umano.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.sothree.umano.dialog.AlertDialog;

final class FacebookLikeClickListener implements View.OnClickListener {

    final FragmentActivity activity;
    final SharedPreferences preferences;
    final AlertDialog dialog;

    FacebookLikeClickListener(FragmentActivity a, SharedPreferences p, AlertDialog d) {
        activity = a;
        preferences = p;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/exampleapp"));
        activity.startActivityForResult(intent, 0);
        
        // Written through EditorCompat, so apply is used where available and commit otherwise.
        EditorCompat.applyPreferences(preferences.edit()
                .putBoolean("facebook_dontshowagain", true));
        
        MixpanelTracker.getInstance(activity).track("alert.facebook_like.yes");

        dialog.dismiss();
    }
}
