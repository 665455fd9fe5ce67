/*
 * Returns the acquire button to its idle look by calling applyAcquireButtonStyle with false, the
 * reverse of the true used when VerifyWidgetClickListener starts a countdown.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.abroad.widget.VerifyWidget;

public class VerifyWidgetResetRunnable implements Runnable {

    final VerifyWidget.CountdownHandler countdown;

    public VerifyWidgetResetRunnable(VerifyWidget.CountdownHandler
                                             countdown) {
        this.countdown = countdown;
    }

    @Override
    public void run() {
        VerifyWidget.applyAcquireButtonStyle(countdown.widget, false);
    }
}
