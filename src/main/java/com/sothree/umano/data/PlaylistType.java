/*
 * Names the kinds of playlist, each with an optional string resource for its title.
 */
package com.sothree.umano.data;

import com.sothree.umano.R;

public enum PlaylistType {
    QUEUE,
    MY_LIKES(R.string.lbl_playlist_my_likes),
    MY_LISTENS(R.string.lbl_playlist_my_listens),
    LIKES(R.string.lbl_playlist_likes),
    NARRATIONS(R.string.lbl_playlist_narrations),
    MY_PLAYLIST(R.string.lbl_playlist_myplaylist),
    TMP_MY_PLAYLIST(0),
    RECENT(R.string.lbl_pager_feed),
    RECOMMENDED(R.string.lbl_playlist_recommended),
    POPULAR(R.string.lbl_popular),
    SEARCH,
    CHANNEL,
    CHANNEL_POPULAR,
    SET;

    /**
     * Holds 0 for constants declared without a title, such as QUEUE, TMP_MY_PLAYLIST, SEARCH and
     * SET. It is package-private, so classes in this package read it directly.
     */
    final int titleRes;

    private PlaylistType() {
        this.titleRes = 0;
    }

    private PlaylistType(int titleRes) {
        this.titleRes = titleRes;
    }
}
