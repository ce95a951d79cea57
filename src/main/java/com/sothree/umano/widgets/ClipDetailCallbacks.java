/*
 * Events that ClipDetailView and its click and share listeners raise to the host; each listener
 * that calls these first checks the callbacks field for null.
 */
package com.sothree.umano.widgets;

import com.sothree.umano.data.Clip;
import com.sothree.umano.data.User;

public interface ClipDetailCallbacks {
    public void onUserSelected(User user);
    public void onClipSelected(Clip clip);
    public void onCommentsRequested(String clipId, boolean writeMode, String method);
    public void onShareUrl(String url);
    public void onTitleClicked();
    public void onShareSelected(String shareNetwork);
    public void onLikeClicked();
}
