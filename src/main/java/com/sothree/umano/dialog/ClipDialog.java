/*
 * Shows one clip's details with play, playlist and dismiss buttons, and forwards detail-view
 * actions to the activity when it is a BrowseView. The constructor looks the clip up by playlist
 * id and position or by clip id; if none is found it dismisses without a content view, and show
 * dismisses again. While open, the dialog listens to the clip, and each change is posted to the
 * detail view to redraw it and the playlist button. The host is held weakly, so every host call
 * first checks it is still there. Cleanup on dismiss is done by ClipDismissListener.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Channel;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.ClipListener;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.User;
import com.sothree.umano.login.BrowseView;
import com.sothree.umano.util.MixpanelTracker;
import com.sothree.umano.widgets.ClipDetailCallbacks;
import com.sothree.umano.widgets.ClipDetailView;

import java.lang.ref.WeakReference;

public class ClipDialog extends BaseDialog implements ClipListener, ClipDetailCallbacks {

    private UmanoApplication app;
    /**
     * Package-private like the fields below so the listener and runnable classes can use them
     * directly.
     */
    Clip clip;
    DataManager library;
    ClipDetailView detailView;
    /**
     * Null when the activity is not a BrowseView, and its referent can be cleared while the dialog
     * is open.
     */
    WeakReference<BrowseView> host;
    private Button playlistButton;

    public ClipDialog(Activity context, String playlistId, int position, String clipId, DialogInterface.OnDismissListener handler) {
        super(context);

        this.app = (UmanoApplication)context.getApplication();
        this.library = DataManager.getInstance(app);

        if (context instanceof BrowseView) {
            this.host = new WeakReference<BrowseView>((BrowseView) context);
        }

        // Wraps the caller's handler so the dialog's own cleanup runs first.
        setOnDismissListener(new ClipDismissListener(this, handler));

        // Bootstrap values
        Clip match;

        // A playlist id takes priority over a clip id; with both null there is no clip.
        if (playlistId != null) {
            match = library.getClipAt(playlistId, position);
        } else if(clipId != null) {
            match = library.getClip(clipId);
        } else {
            match = null;
        }

        // With no clip, the dialog dismisses as soon as it is shown, without a content view, so
        // clip, detailView and playlistButton stay null.
        if (match == null) {
            dismiss();
        } else {
            clip = match;
            // Paired with removeListener in ClipDismissListener, which drops this dialog from the
            // clip on dismiss.
            clip.addListener(this);

            setContentView(R.layout.dialog_clip_view);

            // Detail view
            detailView = (ClipDetailView) findViewById(R.id.clip_detail);
            detailView.setClipDetailCallbacks(this);
            detailView.setActivity(context);
            detailView.showPlaceholder();

            // Buttons
            Button cancel = (Button) findViewById(R.id.btn_dismiss);
            cancel.setTypeface(app.getTypeface("Light"));
            cancel.setOnClickListener(new ClipDismissClickListener(this));

            Button play = (Button) findViewById(R.id.btn_play);
            play.setTypeface(app.getTypeface("Light"));
            play.setOnClickListener(new ClipPlayClickListener(this, playlistId, position, clipId));

            playlistButton = (Button) findViewById(R.id.btn_add_remove_playlist);
            playlistButton.setTypeface(app.getTypeface("Light"));
            // The playlist listener gets match, the same object stored in clip.
            playlistButton.setOnClickListener(new ClipPlaylistClickListener(this, match));

            detailView.setClip(clip);

            // Needs clip and playlistButton set above, so it runs last.
            updatePlaylistButton();
        }
    }

    @Override
    public void show() {
        // Covers a dialog whose constructor found no clip: showing it closes it at once.
        super.show();
        if (clip == null) {
            dismiss();
        }
    }

    public void showMessage(String message) {
        // Messages appear only through the host's status display; with no host they are dropped.
        if (host != null && host.get() != null) {
            host.get().showStatus(message);
        }
    }

    @Override
    public void onClipChanged() {
        // The refresh is posted to the detail view instead of run here, so it runs on that view's
        // UI thread.
        if (getContext() != null) {
            detailView.post(new ClipRefreshRunnable(this));
        }
    }

    public void refreshClip() {
        // Guards the no-clip case, where detailView was never found.
        if (detailView != null) {
            detailView.setClip(clip);
        }
    }

    /**
     * In the user's playlist shows the remove label, otherwise the add label. Needs
     * playlistButton, so it is only reached when a clip was found.
     */
    final void updatePlaylistButton() {
        playlistButton.setText(library.isClipInMyPlaylist(clip) ?
            getContext().getString(R.string.lbl_remove_from_playlist) :
            getContext().getString(R.string.lbl_add_to_playlist)
        );
    }

    // Clip detail view related

    @Override
    public void onTitleClicked() {
        MixpanelTracker.getInstance(getContext()).track("clip.read");

        // Send a browse intent
        if (clip.getSourceUrl() != null) {
            Intent browseIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(clip.getSourceUrl()));
            try {
                getContext().startActivity(browseIntent);
            } catch (ActivityNotFoundException ane) {
                showMessage(getContext().getString(R.string.error_no_browser_app));
                Log.d("ClipBrowseDialog", "There was no activity to handle the browse intent.");
            }
        }
    }

    @Override
    public void onShareUrl(String shortUrl) {
        showMessage(shortUrl);
    }

    @Override
    public void onShareSelected(String result) {
        showMessage(result);
    }

    @Override
    public void onClipSelected(Clip spinoff) {
        // Without a host the selection is ignored and the dialog stays open.
        if (host != null && host.get() != null) {
            dismiss();
            host.get().showChannel(spinoff.getSourceChannel());
        }
    }

    @Override
    public void onLikeClicked() {
        // If the host's requireSignUp returns true, the dialog closes and the like is not sent.
        // Otherwise the like is sent, even with no host.
        if(host != null && host.get() != null && host.get().requireSignUp(R.string.lbl_login_dialog_like, "like")){
            dismiss();
        }
        else if (clip != null) {
            library.likeClip(clip);
        }
    }

    @Override
    public void onCommentsRequested(String clipId, boolean savePosition, String result) {
        // Comments need a host; without one the request does nothing.
        if (host != null && host.get() != null) {
            if(host.get().requireSignUp(R.string.lbl_login_dialog_comment, "comment")) {
                dismiss();
            }
            else {
                host.get().showComments(clipId, savePosition);
            }
        }
    }

    @Override
    public void onUserSelected(User user) {
        // A null user or missing host leaves the dialog as it is.
        if(host != null && host.get() != null && user != null) {
            host.get().showChannel(Channel.fromUser(user));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e){
        // Any ACTION_UP that reaches the dialog's own onTouchEvent closes it; the event still goes
        // on to the base handler.
        if (e.getAction() == MotionEvent.ACTION_UP) {
            dismiss();
        }
        return super.onTouchEvent(e);
    }

}
