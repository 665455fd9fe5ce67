/*
 * Dialog click handler that only dismisses the dialog; no SDK state is touched.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;

/**
 * "Cancel" button of the abnormal-order dialog (broadcast type 18).
 */
class OrderCancelListener implements DialogInterface.OnClickListener {
	final LilithSDK.SdkEventReceiver receiver;

	OrderCancelListener(LilithSDK.SdkEventReceiver r) {
		receiver = r;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
