/*
 * Lists the supported social networks, each tied to a small icon drawable, with 0 for OTHER.
 */
package com.sothree.umano.data;

import com.sothree.umano.R;

public enum  SocialNetwork {

    FACEBOOK(R.drawable.ic_mini_facebook),
    GOOGLEPLUS(R.drawable.ic_mini_googleplus),
    TWITTER(R.drawable.ic_mini_twitter),
    OTHER(0);

    private SocialNetwork(int iconRes) {
        this.iconRes = iconRes;
    }

    private int iconRes = 0;

}
