/*
 * Closes the alert when its positive button is pressed. Like the negative listener, it reports
 * nothing, so either button ends the dialog the same way.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;

/**
 * Positive button of the server alert dialog (broadcast types 13, 27 and 28): closes it.
 */
class AlertPositiveListener implements DialogInterface.OnClickListener {
    final LilithSDK.SdkEventReceiver receiver;

    AlertPositiveListener(LilithSDK.SdkEventReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
