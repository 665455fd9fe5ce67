/*
 * Dialog button handler that opens the stored url with an ACTION_VIEW intent and leaves the dialog
 * as it is.
 */
package com.galnotra.sdk;

import android.content.Intent;
import android.net.Uri;

import com.galnotra.sdk.base.activity.CommonAutoLoginActivity;

/**
 * "Update" button of the version dialog: opens the download address. The dialog stays, so a forced
 * update still blocks the login.
 */
public class VersionUpdateClickListener implements NoticeDialog.DialogButtonListener {
    final CommonAutoLoginActivity activity;
    final String url;

    public VersionUpdateClickListener(CommonAutoLoginActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onButtonClick(NoticeDialog dialog, int action) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task instead of on top of the login
        // activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
