/*
 * Closes the alert when its negative button is pressed and takes no further action, so this button
 * simply ends the dialog.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;

/**
 * Negative button of the server alert dialog (broadcast types 13, 27 and 28): closes it.
 */
class AlertNegativeListener implements DialogInterface.OnClickListener {
    final LilithSDK.SdkEventReceiver receiver;

    AlertNegativeListener(LilithSDK.SdkEventReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
