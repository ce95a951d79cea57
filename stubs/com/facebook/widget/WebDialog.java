// Stand-in for the Facebook Android SDK 3.x (sign-in service, not rebuilt): the feed dialog. Shown,
// it posts the story as if the person agreed and reports the new post id to its listener; closed
// before that, it reports a cancel. Without an open session it reports an error.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private static int postCount;

    private final Session session;
    private OnCompleteListener listener;

    WebDialog(Context context, Session session) {
        super(context);
        this.session = session;
    }

    @Override
    public void show() {
        super.show();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                complete();
            }
        });
    }

    private void complete() {
        Bundle values = null;
        FacebookException error = null;
        if (!isShowing()) {
            error = new FacebookOperationCanceledException("User canceled the dialog.");
        } else if (session == null || !session.isOpened()) {
            error = new FacebookException("Session is not open.");
        } else {
            values = new Bundle();
            values.putString("post_id", session.getAccessToken().substring(0, 8) + "_" + (++postCount));
        }
        if (isShowing()) {
            dismiss();
        }
        if (listener != null) {
            listener.onComplete(values, error);
        }
    }

    public static class FeedDialogBuilder {
        private final WebDialog dialog;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            dialog = new WebDialog(context, session);
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            dialog.listener = listener;
            return this;
        }

        public WebDialog build() {
            return dialog;
        }
    }
}
