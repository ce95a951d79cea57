/*
 * Shows a share dialog for the fragment's current clip and logs a share analytics event. While the
 * fragment has no host activity or no clip, the click does nothing.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.dialog.ShareDialog;
import com.sothree.umano.util.MixpanelTracker;

/** click listener for the share button */
class ClipShareClickListener implements View.OnClickListener {

    final ClipFragment fragment;

    ClipShareClickListener(ClipFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getActivity() == null || fragment.clip == null) {
            return;
        }

        MixpanelTracker.getInstance(fragment.getActivity()).track("clip.share");
        new ShareDialog(fragment.getActivity(), fragment.clip).show();
    }
}
