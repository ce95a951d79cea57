/*
 * On click, logs a channel edit event and opens EditProfileActivity for a result with request code
 * 3123, using a pull-up and scale transition. It then logs a second event under the settings name.
 */
package com.sothree.umano.fragments;

import android.content.Intent;
import android.view.View;

import com.sothree.umano.R;
import com.sothree.umano.activities.EditProfileActivity;
import com.sothree.umano.util.MixpanelTracker;

class EditProfileClickListener implements View.OnClickListener {
    final ChannelFragment fragment;
    
    EditProfileClickListener(ChannelFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(View v) {
        MixpanelTracker.getInstance(fragment.getActivity())
                .track("channel.edit");

        Intent intent = new Intent(fragment.getActivity(), EditProfileActivity.class);
        // The request is started from the activity, so the result arrives in the activity's
        // onActivityResult and not in the fragment's.
        fragment.getActivity().startActivityForResult(intent, 3123);
        // This must follow the start call to apply to that transition.
        fragment.getActivity().overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);
        
        // For Settings logging
        MixpanelTracker.getInstance(fragment.getActivity())
                .track("settings.personal.email");
        
    }
}
