/*
 * Cancel button handler: dismisses the dialog and moves the shared state from showing back to
 * idle, so show() can open it again.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

	final NetworkDiagnoseDialog owner;

	CancelClickListener(NetworkDiagnoseDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog != null) {
			dialog.dismiss();
			// showing -> idle
			if (NetworkDiagnoseDialog.state == 1) {
				NetworkDiagnoseDialog.state = 0;
			}

		}
	}

}
