/*
 * Kinds of channel list; MY_CATALOG and FOLLOW_UPS carry a label string resource, and every other
 * kind stores 0 as labelResId.
 */
package com.sothree.umano.data;

import com.sothree.umano.R;

public enum ChannelListType {
    MY_CATALOG(R.string.lbl_pager_my_channels),
    SUBSCRIBERS,
    FOLLOW_UPS(R.string.lbl_listeners),
    ONBOARDING,
    POPULAR,
    LABEL,
    SEARCH,
    SET;

    final int labelResId;

    ChannelListType(){
        this.labelResId = 0;
    }

    ChannelListType(int labelResId){
        this.labelResId = labelResId;
    }
}
