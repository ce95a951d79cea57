/*
 * Enables the home panel when run, reading the activity through the weak reference so nothing
 * happens once that activity has been collected.
 */
package com.sothree.umano.activities;

class ExpandPanelRunnable extends HomeActivityWeakRunnable {
    final HomeActivity activity;

    ExpandPanelRunnable(HomeActivity activity, HomeActivity activity1) {
        super(activity1);
        this.activity = activity;
    }

    @Override
    public void run() {
        if(activityRef != null && activityRef.get() != null) {
            activityRef.get().enablePanel();
        }
    }
}
