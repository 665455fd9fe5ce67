/*
 * Handles a sign-up response for RegisterActivity through the two hooks of NoticeDialogObserver,
 * which is given the host activity. The maintenance-absent hook dismisses the loading dialog if it
 * is showing and calls broadcastUserInfo, as the login handler does. The failed-check hook
 * dismisses the dialog and reports the error.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.galnotra.sdk.abroad.activity.RegisterActivity;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.Map;

import org.json.JSONObject;

public class RegisterSignupResponseHandler extends NoticeDialogObserver {
    final RegisterActivity activity;

    public RegisterSignupResponseHandler(RegisterActivity activity,
                                         Activity hostActivity) {
        super(hostActivity);
        this.activity = activity;
    }

    @Override
    protected void onMaintenanceAbsent(int errCode, Map<String, String>
            reqParams, JSONObject successData) {
        if (RegisterActivity.getLoadingDialog(activity) != null && RegisterActivity.getLoadingDialog(activity).isShowing()) {
            RegisterActivity.getLoadingDialog(activity)
                    .dismiss();
        }
        RegisterActivity.broadcastUserInfo(activity);
    }

    @Override
    protected void onMaintenanceCheckFailed(int errCode, Map<String, String>
            reqParams, JSONObject info) {
        if (RegisterActivity.getLoadingDialog(activity) != null && RegisterActivity.getLoadingDialog(activity).isShowing()) {
            RegisterActivity.getLoadingDialog(activity)
                    .dismiss();
        }
        LogUtils.d("RegisterActivity", "Register failed, errCode = " + errCode);
        String errText = null;
        // Only code 103 has its own message, the user-registered string. Every other code is
        // handed to showNetworkError, so errText stays null and the toast below is skipped.
        // Example: errCode 150 shows the string that showNetworkError maps to 150.
        switch (errCode) {
            case 103:
                errText = activity.getString(
                        R.string.lilith_sdk_abroad_err_user_registered);
                break;
            default:
                InputValidator.showNetworkError(activity, errCode);
                break;
        }
        if (!TextUtils.isEmpty(errText)) {
            ToastHelper.makeText(activity, errText, Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
