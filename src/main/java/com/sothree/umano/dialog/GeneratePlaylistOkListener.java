/*
 * On OK, turns the dialog's slider position into a length, stores it in the application, passes it
 * to the callback if one was given, then closes the dialog.
 */
package com.sothree.umano.dialog;

import android.view.View;

import com.sothree.umano.UmanoApplication;

class GeneratePlaylistOkListener implements View.OnClickListener {

    final GeneratePlaylistDialog dialog;
    final UmanoApplication app;
    final GenerateTimeCallback callback;

    GeneratePlaylistOkListener(GeneratePlaylistDialog dialog, UmanoApplication app, GenerateTimeCallback callback) {
        this.dialog = dialog;
        this.app = app;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        // Slider zero stands for the minimum of 10, so progress 30 gives 40.
        int time = (dialog.seekBar.getProgress() + 10);
        app.setGenerateLength(time);
        if (callback != null) {
            callback.onTimeChosen(time);
        }
        dialog.dismiss();
    }
}
