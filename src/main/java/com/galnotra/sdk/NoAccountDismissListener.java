/*
 * OK-button listener for the no-account dialog built by NoAccountErrorTask; it only dismisses a
 * non-null dialog, and the parent reference is not read.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;

/**
 * 未关联提示对话框触发
 */
class NoAccountDismissListener implements DialogInterface.OnClickListener {
	
	final NoAccountErrorTask parent;
	
	NoAccountDismissListener(NoAccountErrorTask parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
}
