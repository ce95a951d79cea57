/*
 * Sends the app's logs when the startup page's send-logs label is tapped; that page shows the
 * label only in dev mode alongside its buttons.
 */
package com.sothree.umano.activities;

import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sothree.umano.util.StorageUtils;
import com.sothree.umano.widgets.Toaster;

import java.io.IOException;

class SendLogsClickListener implements View.OnClickListener {
    final StartupPageFragment fragment;

    SendLogsClickListener(StartupPageFragment startupPageFragment) {
        this.fragment = startupPageFragment;
    }

    @Override
    public void onClick(View v) {
        // Both checked failures get the same handling: an error log tagged "StartupActivity" and a
        // short toast. Unchecked exceptions still propagate.
        try {
            StorageUtils.sendLogs(this.fragment.getActivity());
        } catch (IOException e) {
            Log.e("StartupActivity", "Failed to dump logs.");
            Toaster.makeText(this.fragment.getActivity(), "Failed to copy logs", Toast.LENGTH_SHORT).show();
        } catch (PackageManager.NameNotFoundException e2) {
            Log.e("StartupActivity", "Failed to dump logs.");
            Toaster.makeText(this.fragment.getActivity(), "Failed to copy logs", Toast.LENGTH_SHORT).show();
        }
    }
}
