/*
 * Handles the slow speed choice in a speed dialog. It closes that dialog first, then either
 * switches the clip fragment to SLOW playback at once or shows a warning whose OK button applies
 * the same change through SlowConfirmClickListener.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.R;
import com.sothree.umano.audio.PlaybackSpeed;
import com.sothree.umano.dialog.AlertDialog;

class SlowSpeedClickListener implements View.OnClickListener {

    final ClipFragment fragment;
    final AlertDialog dialog;

    SlowSpeedClickListener(ClipFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        // The warning appears only when all three hold: a normal-speed download path exists, the
        // clip has a slow download URL, and no slow-speed download path exists yet. For example, a
        // clip saved only at normal speed with a slow version online triggers it, while a clip
        // never downloaded switches directly.
        if (fragment.dataManager.getDownloadPath(fragment.clip, PlaybackSpeed.NORMAL) != null &&
                fragment.clip.getDownloadUrl(PlaybackSpeed.SLOW) != null &&
                fragment.dataManager.getDownloadPath(fragment.clip, PlaybackSpeed.SLOW) == null) {
            // This local dialog hides the field of the same name; the field is the speed dialog
            // already dismissed above.
            AlertDialog dialog = new AlertDialog(fragment.getActivity(),
                    fragment.getString(R.string.dialog_no_speed_title),
                    fragment.getString(R.string.dialog_no_speed_text),
                    null,
                    fragment.getString(R.string.dialog_no_speed_change));
            dialog.setOkListener(new SlowConfirmClickListener(this, dialog));
            dialog.show();
        } else {
            fragment.playbackController.setPlaybackSpeed(PlaybackSpeed.SLOW);
            fragment.refreshPlaybackControls();
        }
    }

}
