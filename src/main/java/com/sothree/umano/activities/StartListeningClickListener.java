/*
 * Finishes onboarding: shows the loading dialog, then starts loader 3 on the activity with every
 * channel passed under extra_channel_list.
 */
package com.sothree.umano.activities;

import android.os.Bundle;
import android.view.View;

class StartListeningClickListener implements View.OnClickListener {
    final OnboardingActivity activity;

    StartListeningClickListener(OnboardingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showLoadingDialog(0);

        // Pass all channels to the loader
        Bundle args = new Bundle();
        args.putParcelableArrayList("extra_channel_list", activity.getAllChannels());

        // restartLoader replaces any earlier run with id 3, so a second tap sends the current
        // channels again.
        activity.getSupportLoaderManager().restartLoader(3, args, activity);
    }
}
