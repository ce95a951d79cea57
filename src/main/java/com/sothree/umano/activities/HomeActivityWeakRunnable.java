/*
 * Base for runnables that hold the home activity only weakly; activityRef stays null when
 * constructed with null, so subclasses check both it and get().
 */
package com.sothree.umano.activities;

import java.lang.ref.WeakReference;

abstract class HomeActivityWeakRunnable implements Runnable {
    protected WeakReference<HomeActivity> activityRef;

    public HomeActivityWeakRunnable(HomeActivity activity)
    {
        if(activity != null)
            activityRef = new WeakReference<>(activity);

    }
}
