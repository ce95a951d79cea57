/*
 * Opens the clip web view for the fragment's playlist and current clip index, after recording a
 * read analytics event.
 */
package com.sothree.umano.fragments;

import android.content.Intent;
import android.view.View;

import com.sothree.umano.R;
import com.sothree.umano.activities.ClipWebViewActivity;
import com.sothree.umano.util.MixpanelTracker;

/** click listener for the read button, opens the clip in the web view */
class ClipReadClickListener implements View.OnClickListener {

    final ClipFragment fragment;

    ClipReadClickListener(ClipFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View v) {
        // A host activity is needed to build the intent, and the playlist config supplies the id
        // extra. Without either one, the click is ignored and nothing is tracked.
        if (fragment.getActivity() == null || fragment.playlistConfig == null)
            return;

        MixpanelTracker.getInstance(fragment.getActivity()).track("clip.read");
        Intent intent = new Intent(fragment.getActivity(), ClipWebViewActivity.class);
        intent.putExtra("extra_id", fragment.playlistConfig.id);
        intent.putExtra("extra_index", fragment.clipIndex);
        // Started through the fragment with request code 0, so the result comes back to the
        // fragment.
        fragment.startActivityForResult(intent, 0);
        // The transition override applies to the launch just requested, so it must come after
        // startActivityForResult.
        fragment.getActivity().overridePendingTransition(R.anim.activity_open_pullup,
                R.anim.activity_close_scale);
    }
}
