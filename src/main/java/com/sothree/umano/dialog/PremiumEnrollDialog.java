/*
 * Shows a premium upgrade offer with a header, an optional icon, up to two text blocks and an
 * optional countdown to the next day. Opening it logs a render event. The upgrade, learn-more and
 * cancel buttons each get a listener carrying the source string, and the first two call back into
 * the host through activityRef when the host is a BrowseView. updateCountdown keeps itself going
 * by posting a PremiumEnrollCountdownTask on the label every 500 ms while the dialog shows, and
 * closes the dialog once no seconds remain.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.login.BrowseView;
import com.sothree.umano.login.ColorFilterTouchListener;
import com.sothree.umano.util.FormatUtils;
import com.sothree.umano.util.ListenCounter;
import com.sothree.umano.util.MixpanelTracker;

import java.lang.ref.WeakReference;

public class PremiumEnrollDialog extends BaseDialog {

    private final UmanoApplication app;
    private TextView countdownLabel;
    /**
     * Set only when the host is a BrowseView. It is held weakly so the dialog does not keep the
     * activity alive, so users must check both for null and for a cleared reference.
     */
    WeakReference<BrowseView> activityRef = null;

    public PremiumEnrollDialog(Activity activity, int header, int icon, int text,
                               boolean showTimeRemaining, String from) {
        // The short form passes 0 for text1, which hides the first text block.
        this(activity, header, 0, icon, text, showTimeRemaining, from);
    }

    public PremiumEnrollDialog(final Activity activity, int header, int text1, int icon, int text2,
                               boolean showTimeRemaining, String from) {
        super(activity);
        if (activity instanceof BrowseView) {
            activityRef = new WeakReference<BrowseView>((BrowseView) activity);
        }
        app = (UmanoApplication) activity.getApplication();
        app.getCurrentUser();
        setContentView(R.layout.dialog_premium_enroll);

        MixpanelTracker.getInstance(activity).track("card.premium.render", "from", from);

        TextView lblDialogTitle = (TextView) findViewById(R.id.lbl_dialog_header);
        lblDialogTitle.setTypeface(app.getTypeface("Regular"));
        lblDialogTitle.setText(header);

        ImageView premiumIcon = (ImageView) findViewById(R.id.premium_icon);
        // Resource ids are positive, so a value of 0 or less hides the icon instead.
        if (icon > 0) {
            premiumIcon.setBackgroundResource(icon);
        } else {
            premiumIcon.setVisibility(View.GONE);
        }

        countdownLabel = (TextView) findViewById(R.id.lbl_countdown);
        countdownLabel.setTypeface(app.getTypeface("Light"));
        countdownLabel.setVisibility(showTimeRemaining ? View.VISIBLE : View.GONE);

        TextView coutdownPrefix = (TextView) findViewById(R.id.lbl_time_until);
        coutdownPrefix.setTypeface(app.getTypeface("Light"));
        coutdownPrefix.setVisibility(showTimeRemaining ? View.VISIBLE : View.GONE);

        // forceShow is needed because the dialog is not yet showing here; without it the first
        // update would return at once and no refresh would ever be scheduled.
        updateCountdown(true);

        // Handle upgrade button click
        View btnUpgrade = findViewById(R.id.btn_upgrade);
        btnUpgrade.setOnTouchListener(new ColorFilterTouchListener());
        btnUpgrade.setOnClickListener(new PremiumEnrollUpgradeListener(this, activity, from));
        TextView btnUpgradeLabel = (TextView) findViewById(R.id.btn_upgrade_text);
        btnUpgradeLabel.setText(R.string.lbl_premium_upgrade_for_free_short);

        TextView lblDialogText1 = (TextView) findViewById(R.id.lbl_dialog_text1);
        lblDialogText1.setTypeface(app.getTypeface("Light"));
        // A text id of 0 hides this block.
        if (text1 != 0) {
            lblDialogText1.setText(text1);
        } else {
            lblDialogText1.setVisibility(View.GONE);
        }

        TextView lblDialogText2 = (TextView) findViewById(R.id.lbl_dialog_text2);
        lblDialogText2.setTypeface(app.getTypeface("Light"));
        // This default text is replaced whenever text2 is nonzero, and the block is hidden
        // otherwise.
        lblDialogText2.setText(getContext().getString(R.string.dialog_premium_invite_text2));
        if (text2 != 0) {
            lblDialogText2.setText(text2);
        } else {
            lblDialogText2.setVisibility(View.GONE);
        }

        Button btnLearnMore = (Button) findViewById(R.id.btn_learn_more);
        btnLearnMore.setTypeface(app.getTypeface("Light"));
        btnLearnMore.setOnClickListener(new PremiumEnrollLearnListener(this, activity, from));

        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setTypeface(app.getTypeface("Light"));
        btnCancel.setOnClickListener(new PremiumEnrollCloseListener(this, activity, from));

    }

    /**
     * Refreshes the countdown label and schedules the next refresh. It returns early when the
     * dialog is not showing unless forced, which ends the chain after dismissal. Each call posts
     * one more task, so updates run about every 500 ms, roughly 7200 per hour shown.
     */
    final void updateCountdown(boolean forceShow) {
        if (!isShowing() && !forceShow) {
            return;
        }

        if (countdownLabel != null) {

            long time = ListenCounter.getSecondsUntilTomorrow();
            // Exactly zero closes the dialog; the task already posted then finds it hidden and
            // stops.
            if (time == 0) {
                // countdown reached zero
                dismiss();
            } else {
                countdownLabel.setText(FormatUtils.formatDuration(time, true));
                // Posting through the label's view runs the task on the UI thread.
                countdownLabel.postDelayed(new PremiumEnrollCountdownTask(this), 500);
            }
        }
    }
}
