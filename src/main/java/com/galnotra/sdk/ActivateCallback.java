/*
 * Confirm listener for the activation dialog: it closes the dialog, then calls the auto-login
 * activity's static retryLogin with error code -1 and a null message rather than a real failure.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.activity.CommonAutoLoginActivity;

/**
 * Once an activation code has been entered, the auto-login screen logs in again with it.
 */
public class ActivateCallback implements NoticeDialog.DialogButtonListener {
    final CommonAutoLoginActivity activity;

    public ActivateCallback(CommonAutoLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onButtonClick(NoticeDialog dialog, int action) {
        dialog.dismiss();
        CommonAutoLoginActivity.retryLogin(activity, -1, null);
    }
}
