/*
 * Dialog click handler that dismisses the dialog, then sets the LilithSDK singleton's
 * confirmDialog field to null, exactly as the negative-button listener does.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;

/**
 * Positive button of the order dialog (broadcast type 26): closes it, so the next order dialog
 * can be shown.
 */
class OrderAlertPositiveListener implements DialogInterface.OnClickListener {
	final LilithSDK.SdkEventReceiver receiver;

	OrderAlertPositiveListener(LilithSDK.SdkEventReceiver r) {
		receiver = r;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		LilithSDK.getInstance().confirmDialog = null;
	}
}
