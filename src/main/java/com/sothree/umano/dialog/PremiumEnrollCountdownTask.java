/*
 * Posted on the countdown label to refresh the enrollment dialog's countdown; the refresh itself
 * stops rescheduling once the dialog is hidden.
 */
package com.sothree.umano.dialog;

class PremiumEnrollCountdownTask implements Runnable {

    final PremiumEnrollDialog dialog;

    PremiumEnrollCountdownTask(PremiumEnrollDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.updateCountdown(false);
    }
}
