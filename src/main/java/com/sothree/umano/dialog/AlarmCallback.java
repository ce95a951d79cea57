/*
 * Tells a caller that an alarm was set (true) or cleared (false), passing the anchor view back.
 */
package com.sothree.umano.dialog;

import android.view.View;

public interface AlarmCallback {

    public void onAlarmChanged(View anchorView, boolean started);
}
