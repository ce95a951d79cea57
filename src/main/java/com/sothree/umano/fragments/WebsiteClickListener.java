/*
 * On click, opens the channel's URL with a view intent. It does nothing when the fragment has no
 * activity or the URL is null or empty.
 */
package com.sothree.umano.fragments;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

class WebsiteClickListener implements View.OnClickListener {
    final ChannelFragment fragment;
    
    WebsiteClickListener(ChannelFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(View v) {
        if (fragment.getActivity() == null) return;
        
        String link = fragment.channel.getUrl();
        if (link == null || TextUtils.isEmpty(link)) return;
        
        // Add a scheme if missing
        if (!link.startsWith("http://") && !link.startsWith("https://")) {
            link = "http://" + link;
        }
        
        // Launch website intent
        Intent websiteIntent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        
        // The intent is started from the activity with request code 0.
        fragment.getActivity().startActivityForResult(websiteIntent, 0);
    }
}
