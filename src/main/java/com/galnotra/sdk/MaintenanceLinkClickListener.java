/*
 * Button listener for the maintenance dialog. It opens the stored URI with an ACTION_VIEW intent
 * started from the activity it was built with, and it does not read the dialog or button-index
 * arguments.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

class MaintenanceLinkClickListener implements NoticeDialog.DialogButtonListener {
	final MaintenanceDialogObserver outer;
	final Uri uri;
	final Activity activity;

	MaintenanceLinkClickListener(MaintenanceDialogObserver manager, Uri u, Activity a) {
		outer = manager;
		uri = u;
		activity = a;
	}

	@Override
	public void onButtonClick(NoticeDialog dialog, int which) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		activity.startActivity(intent);
	}
}
