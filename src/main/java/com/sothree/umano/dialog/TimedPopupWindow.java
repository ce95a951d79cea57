/*
 * A full-width popup with a prompt and one icon button that closes itself after a delay. Showing
 * it schedules a PopupDismissTask on a Handler, and dismissing it cancels that task, so a manual
 * close is not followed by a second, delayed one.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sothree.umano.R;
import com.sothree.umano.util.CancelableRunnable;

public class TimedPopupWindow extends PopupWindow {

    private CancelableRunnable dismissTask;
    /**
     * In milliseconds, 5000 by default. It is read when the popup is shown, so a change applies
     * from the next show.
     */
    private int autoDismissDelay;

    public TimedPopupWindow(Activity ctx, int promptId, int iconId, int buttonId, View.OnClickListener clickListener) {
        super(createContentView(ctx, promptId, iconId, buttonId, clickListener), android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.menu_dropdown_panel_holo_dark));
        setOutsideTouchable(true);
        setAnimationStyle(R.style.PopupAnimation);
        autoDismissDelay = 5000;
    }

    public void setAutoDismissDelay(int delay) {
        this.autoDismissDelay = delay;
    }

    /**
     * Static because it runs inside the super constructor call, before the instance exists.
     */
    private static View createContentView(Context context, int promptId, int iconId, int buttonId, View.OnClickListener clickListener) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, since the popup window supplies the container.
        View view = inflater.inflate(R.layout.popup, null);
        TextView promptView = (TextView) view.findViewById(R.id.lbl_popup_text);
        promptView.setText(promptId);
        TextView button = (TextView) view.findViewById(R.id.btn_popup);
        button.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        button.setText(buttonId);
        button.setOnClickListener(clickListener);
        return view;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Only the most recent task is held, so only that task is cancelled.
        if (dismissTask != null) {
            dismissTask.cancel();
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // a delay of zero or less keeps the popup open
        if (autoDismissDelay > 0) {
            dismissTask = new PopupDismissTask(this);
            // The Handler is bound to the calling thread's looper, so the task runs on that
            // thread.
            new Handler().postDelayed(dismissTask, autoDismissDelay);
        }
    }
}
