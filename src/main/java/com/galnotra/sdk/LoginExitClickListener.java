/*
 * Confirms leaving the login screen. If the login activity is not already finishing, the click
 * closes the dialog and finishes the activity. In every case it then broadcasts an intent whose
 * action is the SDK package name, with extra type 2, and calls SdkRuntime.runOnMainDelayed with
 * 300 ms.
 */
package com.galnotra.sdk;

import android.content.DialogInterface;
import android.content.Intent;

import com.galnotra.sdk.abroad.activity.BaseLoginActivity;
import com.galnotra.sdk.common.util.LogUtils;

/**
 * Listener to confirm to exit the sdk when click ok button in login exit dialog
 */
public class LoginExitClickListener implements DialogInterface.OnClickListener {
    final BaseLoginActivity activity;

    public LoginExitClickListener(BaseLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!activity.isFinishing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                LogUtils.w("BaseLoginActivity", "warning:", e);
            }
            activity.finish();
        }
        Intent i = new Intent(
                ActionRegistry.ExtraKeys.getSdkPackageName(SdkRuntime
                        .getInstance().getContext()));
        i.putExtra("type", 2);
        SdkRuntime.getInstance().sendBroadcast(i);
        SdkRuntime.getInstance()
                .runOnMainDelayed(300L);
    }
}
