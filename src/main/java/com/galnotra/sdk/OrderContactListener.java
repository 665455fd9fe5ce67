/*
 * Dialog click handler that dismisses the dialog, then opens the order-abnormity conversation on
 * the SDK's current activity.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * "Contact" button of the abnormal-order dialog (broadcast type 18): opens customer service on the
 * abnormal order.
 */
class OrderContactListener implements DialogInterface.OnClickListener {
	final LilithSDK.SdkEventReceiver receiver;

	OrderContactListener(LilithSDK.SdkEventReceiver r) {
		receiver = r;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		LilithSDK sdk = LilithSDK.getInstance();
		// activityRef may be unset, or its activity gone or finishing; in each case the dialog
		// just closes and no conversation opens.
		Activity activity = sdk.activityRef == null ? null : sdk.activityRef.get();
		if (activity != null && !activity.isFinishing()) {
			sdk.showConversationWithOrderAbnormity(activity);
		}
	}
}
