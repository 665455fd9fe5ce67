package com.galnotra.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the dialog's link with an ACTION_VIEW intent from the activity it was built with. The
 * dialog and button index passed to the click are not read.
 */
class NoticeLinkClickListener implements NoticeDialog.DialogButtonListener {
	final NoticeDialogObserver outer;
	final Uri uri;
	final Activity activity;

	NoticeLinkClickListener(NoticeDialogObserver manager, Uri u, Activity a) {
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
