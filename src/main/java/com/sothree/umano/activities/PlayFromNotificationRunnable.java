/*
 * Previews the clip named by the given action string, passing it as the clip id and tagging the
 * preview with a rich-notification source label.
 */
package com.sothree.umano.activities;

class PlayFromNotificationRunnable implements Runnable {
    final HomeActivity activity;

    final String action;

    PlayFromNotificationRunnable(HomeActivity activity, String action) {
        this.activity = activity;

        this.action = action;
    }

    @Override
    public void run() {
        activity.previewClip(action, "play_from_samsung_rich_notification");
    }
}
