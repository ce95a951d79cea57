/*
 * On each click, switches the channel description between unlimited lines and two lines. The
 * view's tag serves as the expanded flag: a null tag means collapsed. A tracking event is logged
 * only on expand.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.util.MixpanelTracker;

class ChannelDescriptionToggleListener implements View.OnClickListener {
    final ChannelFragment fragment;
    
    ChannelDescriptionToggleListener(ChannelFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(View v) {                
        // Toggle between showing full, and only first 2 lines, of
        // description
        if (fragment.descriptionText.getTag() == null) {
            MixpanelTracker.getInstance(fragment.getActivity())
                    .track("channel.description");
            
            fragment.descriptionText.setMaxLines(Integer.MAX_VALUE);
            // Any non-null object marks the text as expanded, so the next click takes the collapse
            // branch.
            fragment.descriptionText.setTag(new Object());
        } else {
            fragment.descriptionText.setMaxLines(2);
            fragment.descriptionText.setTag(null);
        }
    }
}
