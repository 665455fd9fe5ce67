/*
 * Handles a login response for RegisterActivity through the two hooks of
 * MaintenanceDialogObserver, which is given the host activity. Both hooks first dismiss the
 * loading dialog if it is showing. The maintenance-absent hook then calls
 * RegisterActivity.broadcastUserInfo, and the failed-check hook turns the error code into a toast.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.galnotra.sdk.abroad.activity.RegisterActivity;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.Map;

import org.json.JSONObject;

public class RegisterLoginResponseHandler extends MaintenanceDialogObserver {
    final RegisterActivity activity;

    public RegisterLoginResponseHandler(RegisterActivity activity,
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
        LogUtils.d("RegisterActivity", "Login failed, errCode = " + errCode);
        String errText = null;
        // Codes 102 and 113 share the verify-login message. Other codes go to showNetworkError,
        // which toasts by itself and leaves errText null, so only one toast appears. Example:
        // errCode -2 shows the network-error toast from showNetworkError.
        switch (errCode) {
            case 102:
            case 113:
                errText = activity.getString(
                        R.string.lilith_sdk_abroad_err_verify_login);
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
