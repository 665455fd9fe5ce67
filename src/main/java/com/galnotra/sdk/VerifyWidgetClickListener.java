/*
 * Starts the verify-code countdown when the acquire button is clicked, unless a countdown is still
 * running.
 */
package com.galnotra.sdk;

import android.os.Message;
import android.view.View;

import com.galnotra.sdk.abroad.widget.VerifyWidget;

public class VerifyWidgetClickListener implements View.OnClickListener {

    final VerifyWidget widget;

    public VerifyWidgetClickListener(VerifyWidget widget) {
        this.widget = widget;
    }

    @Override
    public void onClick(View v) {
        int currSeconds = VerifyWidget.getCountdownHandler(widget)
                .getRemainingSeconds();
        if (currSeconds > 0) {
            return;
        }
        // With no acquire listener, the countdown starts at once. Otherwise the listener's boolean
        // decides; for example, FindPassVerifyClickListener returns false when the account name
        // fails validation.
        if (VerifyWidget.getAcquireClickListener(widget) == null || VerifyWidget.getAcquireClickListener(widget)
                .onAcquireClick(v)) {
            // Start a 60 second countdown
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = 60;
            VerifyWidget.getCountdownHandler(widget).sendMessage(msg);
            VerifyWidget.applyAcquireButtonStyle(widget, true);
            // The end time, 60000 ms from now, matches the 60 seconds in arg1 and is stored
            // through a static setter on VerifyWidget.
            VerifyWidget.setCountdownEndMillis(System.currentTimeMillis() +
                    60000L);
        }
    }
}
