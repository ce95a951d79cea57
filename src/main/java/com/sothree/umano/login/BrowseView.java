package com.sothree.umano.login;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.sothree.umano.data.AccountInfo;
import com.sothree.umano.data.Catalog.CatalogConfig;
import com.sothree.umano.data.Channel;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.Label;
import com.sothree.umano.data.Playlist.PlaylistConfig;

/**
 * The contract for a browse screen showing catalogs, channels, labels, playlists and clips. Every
 * method is abstract, so all behaviour lives in implementers.
 */
public interface BrowseView {

    public void showPage(int pageId);

    public void setRefreshLayout(SwipeRefreshLayout refreshLayout);

    public void showCatalog(CatalogConfig config, boolean transitionTitle, int delay);

    public void showChannel(Channel channel);

    public void showLabel(Label label);

    public void showItem(AccountInfo item);

    public void showEmptyState();

    public void showSelection(String path, int scrollTo);

    public void showMessage(String source, String url);

    public void setNamedFlag(String flag, boolean selected);

    public void setLoading(boolean loading);

    public void showStatus(String statusText);

    /**
     * Returns whether the implementer handled the result; the meaning of code is up to the
     * implementer.
     */
    public boolean handleResult(int code, String url);

    /**
     * Lets the implementer decide per clip whether it may be shown.
     */
    public boolean canShow(Clip clip);

    public boolean onItemLongClick(String idString, View view);

    public boolean onItemAction(String url, View view, String text);

    public void showIndex(int colorId);

    public void setRefreshListener(SwipeRefreshLayout refreshLayout);

    public void showPlaylist(PlaylistConfig config);

    public void showTitle(String title);

    public void showDetail(String source, String url);

    public void showCount(String format, int count);

    public void setRefreshing(boolean isScrollingUp);

    public void navigateTo(String label);

    public void setVisible2(boolean visible);

    public void onRetry();

    public void setColumns(int columns);

    public void setEmpty(boolean empty);

    public void onRefresh();

    public void onScrollEnd();

    public void playCurrentPlaylist();

    public void stopRefreshing();

    public void clearItems();

    public void onLoadMore();

    public void onRefreshFinished();

    public void showProgress();

    public void showSubmission();

    public void hideProgress();
}
