package com.galnotra.sdk;

import android.app.Activity;

import com.galnotra.sdk.base.activity.CommonAutoLoginActivity;

import java.util.Map;

import org.json.JSONObject;

/**
 * Login result of the auto-login screen, after the maintenance check.
 */
public class LoginCallbackImpl extends MaintenanceDialogObserver {
    final CommonAutoLoginActivity loginActivity;

    public LoginCallbackImpl(CommonAutoLoginActivity loginActivity, Activity activity) {
        super(activity);
        this.loginActivity = loginActivity;
    }

    @Override
    protected void onMaintenanceAbsent(int code, Map<String, String> params, JSONObject json) {
        loginActivity.onLoginSuccess(params);
    }

    @Override
    protected void onMaintenanceCheckFailed(int code, Map<String, String> params, JSONObject json) {
        loginActivity.onLoginFail(code, params);
    }
}
