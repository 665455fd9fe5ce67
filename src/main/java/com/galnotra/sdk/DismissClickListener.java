/*
 * Dialog button listener that only dismisses the clicked dialog, skipping a null one; the stored
 * activity is kept but not read by the click.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;

import com.galnotra.sdk.special.uiless.UILessSwitchOrLinkActivity;

public class DismissClickListener implements DialogInterface.OnClickListener {
	
	/**
	 * 绑定的Object实例
	 */
	final UILessSwitchOrLinkActivity activity;
	
	public DismissClickListener(UILessSwitchOrLinkActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
}
