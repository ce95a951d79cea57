/*
 * Declares the actions a browse screen must offer to code that holds it: opening catalogs,
 * channels, labels, playlists and settings; playing and previewing clips; changing the header and
 * column layout; running pull-to-refresh; and account actions such as sign-up, invites and
 * log-out. It holds no state or logic of its own.
 */
package com.sothree.umano.login;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.sothree.umano.data.AccountInfo;
import com.sothree.umano.data.Catalog.CatalogConfig;
import com.sothree.umano.data.Channel;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.Label;
import com.sothree.umano.data.Playlist.PlaylistConfig;

public interface BrowseView {

    public void updateNotificationCount(int count);

    /**
     * Paired with removeRefreshLayout; a layout added here is expected to be removed through that
     * call.
     */
    public void addRefreshLayout(SwipeRefreshLayout refreshLayout);

    public void showCatalog(CatalogConfig config, boolean transitionTitle, int delay);

    public void showChannel(Channel channel);

    public void showLabel(Label label);

    public void showItem(AccountInfo item);

    public void showSettings();

    /**
     * Picks the clip by its index in the playlist with this id, while playClip picks it directly
     * by clip id.
     */
    public void playClipAt(String playlistId, int position);

    public void previewClip(String clipId, String source);

    public void showComments(String clipId, boolean focusInput);

    public void refreshContent(boolean force);

    public void showStatus(String statusText);

    /**
     * Shows the sign-up dialog with this message and returns true when the user has no account or
     * no email; false means the caller may go on.
     */
    public boolean requireSignUp(int messageResId, String from);

    /**
     * Likes or unlikes the clip for a signed-up user; returns false when nothing was done.
     */
    public boolean likeClip(Clip clip);

    /**
     * Returns a boolean, like addToMyPlaylist, so callers can tell whether the change took place.
     */
    public boolean removeFromMyPlaylist(String clipId, View view);

    public boolean addToMyPlaylist(String clipId, View view, String from);

    public void setHeaderAlpha(int alpha);

    public void removeRefreshLayout(SwipeRefreshLayout refreshLayout);

    public void showPlaylist(PlaylistConfig config);

    public void search(String query);

    public void playClip(String clipId, String source);

    public void previewClipAt(String playlistId, int position);

    public void setTransparentHeader(boolean transparent);

    public void showSignUp(String from);

    public void setVisible2(boolean visible);

    /**
     * Paired with stopRefreshing.
     */
    public void startRefreshing();

    public void setColumns(int columns);

    public void inviteFriends(boolean showDialog);

    public void onRefresh();

    public void showPlayerPanel();

    public void playCurrentPlaylist();

    public void stopRefreshing();

    public void showPopular();

    public void updatePlayerPanelEnabled();

    public void togglePlayerPanel();

    public void showMyPlaylist();

    public void showSubmission();

    public void logOut();
}
