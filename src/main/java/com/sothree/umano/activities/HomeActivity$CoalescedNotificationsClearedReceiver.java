package com.sothree.umano.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sothree.umano.util.NotificationHelper;

public class HomeActivity$CoalescedNotificationsClearedReceiver extends
        BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Forwards the EXTRA_COALESCED_KEY extra, which is null when absent, to the helper.
        NotificationHelper.clearCoalescedNotifications(context,
                intent.getStringExtra("EXTRA_COALESCED_KEY"));
    }
}
