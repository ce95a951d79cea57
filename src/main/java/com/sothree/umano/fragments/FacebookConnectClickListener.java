/*
 * Opens the settings activity with the boolean extra "extra_start_facebook_connect" set, started
 * for a result with request code 0. It then replaces the default transition with the pull-up open
 * and scale-down close animations.
 */
package com.sothree.umano.fragments;

import android.content.Intent;
import android.view.View;

import com.sothree.umano.R;
import com.sothree.umano.activities.SettingsActivity;

class FacebookConnectClickListener implements View.OnClickListener {

    final NotificationsFragment fragment;

    FacebookConnectClickListener(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.getActivity(), SettingsActivity.class);
        intent.putExtra("extra_start_facebook_connect", true);
        fragment.startActivityForResult(intent, 0);
        fragment.getActivity().overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);
    }
}
