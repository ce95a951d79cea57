package com.sothree.umano.data;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.umano.Host;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of the playlist and social jobs look at and do on a screen, as a user would. */
public final class Screens {
    private Screens() {
    }

    /** The shown text view with exactly this text, or null. */
    public static TextView text(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static TextView text(Activity activity, String text) {
        return text(activity.getWindow().getDecorView(), text);
    }

    public static TextView text(Dialog dialog, String text) {
        return text(dialog.getWindow().getDecorView(), text);
    }

    /** The row (or the cell of a row) of a list that shows this text, or null. */
    public static View row(Activity activity, String text) {
        View view = text(activity, text);
        while (view != null && !view.hasOnClickListeners() && !(view.getParent() instanceof AbsListView)) {
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return view;
    }

    /** The first shown view of this type, or null. */
    public static <T extends View> T shown(View root, Class<T> type) {
        if (!root.isShown()) {
            return null;
        }
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = shown(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list that shows this text. */
    public static ListView listShowing(Activity activity, String text) {
        View view = text(activity, text);
        while (view != null && !(view instanceof ListView)) {
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return (ListView) view;
    }

    /** The clip ids of the user's playlist at the server, as the app's sync reads them. */
    public static List<String> serverPlaylist(User user) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("list", "1"));
        List<String> ids = ApiClient.getInstance(RuntimeEnvironment.getApplication())
                .execute(new ApiRequest(ApiEndpoint.USER_PLAYLIST_LIST_IDS, user.getMongoId(), params, true)).getClipIds();
        return ids == null ? Collections.<String>emptyList() : ids;
    }

    /** A finger on the list row at this position (no header counted): held still until it is a long press, then let go. */
    public static void longPress(ListView list, int position) {
        float[] at = center(list, position);
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(list, down, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** A finger holds the row at this position, drags it onto the row at the other, and lets go. */
    public static void drag(ListView list, int from, int to) {
        float[] start = center(list, from), end = center(list, to);
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, start[0], start[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int step = 1; step <= 10; step++) {
            touch(list, down, MotionEvent.ACTION_MOVE, start[0], start[1] + (end[1] - start[1]) * step / 10);
        }
        touch(list, down, MotionEvent.ACTION_UP, end[0], end[1]);
    }

    /** A finger swipes the row at this position sideways off the list. */
    public static void swipe(ListView list, int position) {
        float[] at = center(list, position);
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        for (int step = 1; step <= 10; step++) {
            touch(list, down, MotionEvent.ACTION_MOVE, at[0] + list.getWidth() * 0.08f * step, at[1]);
        }
        touch(list, down, MotionEvent.ACTION_UP, at[0] + list.getWidth() * 0.8f, at[1]);
    }

    private static float[] center(ListView list, int position) {
        View row = list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        return new float[] {row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f};
    }

    private static void touch(ListView list, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        Host.idle();
    }
}
