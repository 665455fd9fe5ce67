/*
 * Dialog button handler that dismisses the NoticeDialog and then calls
 * CommonAutoLoginActivity.continueLogin with the version info it captured.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.activity.CommonAutoLoginActivity;

/**
 * "Later" button of the optional-update dialog: closes it and goes on with the login.
 */
public class VersionLeftClickListener implements NoticeDialog.DialogButtonListener {
    final CommonAutoLoginActivity activity;
    final VersionCheckManager.VersionInfo data;

    public VersionLeftClickListener(CommonAutoLoginActivity activity, VersionCheckManager.VersionInfo data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public void onButtonClick(NoticeDialog dialog, int action) {
        // The action code is ignored: the dialog is always dismissed before the login goes on,
        // whatever button was pressed.
        dialog.dismiss();
        CommonAutoLoginActivity.continueLogin(activity, data);
    }
}
