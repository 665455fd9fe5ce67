/*
 * Maintenance-aware login observer for CommonAutoLoginActivity: MaintenanceDialogObserver decides
 * which hook runs, and each hook first calls a CommonAutoLoginActivity helper with itself, then
 * reports success with the params or failure with the code and params.
 */
package com.galnotra.sdk;

import android.app.Activity;

import com.galnotra.sdk.base.activity.CommonAutoLoginActivity;

import java.util.Map;

import org.json.JSONObject;

/**
 * Login result of the auto-login screen, after the maintenance check. The screen's one result: the callback leaves
 * the runtime's observers when it comes, so a later login (a switch of account) no longer reaches a finished screen.
 */
public class LoginCallbackImpl extends MaintenanceDialogObserver {
    final CommonAutoLoginActivity loginActivity;

    public LoginCallbackImpl(CommonAutoLoginActivity loginActivity, Activity activity) {
        super(activity);
        this.loginActivity = loginActivity;
    }

    @Override
    protected void onMaintenanceAbsent(int code, Map<String, String> params, JSONObject json) {
        // Done before onLoginSuccess runs, so nothing the success path starts can reach this
        // observer again through that list.
        CommonAutoLoginActivity.removeLoginObserver(loginActivity, this);
        loginActivity.onLoginSuccess(params);
    }

    @Override
    protected void onMaintenanceCheckFailed(int code, Map<String, String> params, JSONObject json) {
        CommonAutoLoginActivity.detachObserver(loginActivity, this);
        loginActivity.onLoginFail(code, params);
    }
}
