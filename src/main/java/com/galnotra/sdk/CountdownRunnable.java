/*
 * Runnable that, each time it runs, hands the activity it was built with to
 * PhoneAssociateActivity.refreshCountdown.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.activity.PhoneAssociateActivity;

/**
 * One tick of the verification-code countdown.
 */
public class CountdownRunnable implements Runnable {
    final PhoneAssociateActivity activity;

    public CountdownRunnable(PhoneAssociateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        PhoneAssociateActivity.refreshCountdown(activity);
    }
}
