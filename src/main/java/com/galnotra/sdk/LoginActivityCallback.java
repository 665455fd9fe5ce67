/*
 * Connects a maintenance check to a login screen: when no maintenance is found, the login
 * activity's onLoginSuccess runs, and when the check fails, its onLoginFailed runs, each given the
 * same code, params and JSON unchanged. The base class receives the hosting Activity.
 */
package com.galnotra.sdk;

import android.app.Activity;

import com.galnotra.sdk.abroad.activity.BaseLoginActivity;

import java.util.Map;

import org.json.JSONObject;

public class LoginActivityCallback extends MaintenanceDialogObserver {

    final BaseLoginActivity loginActivity;

    public LoginActivityCallback(BaseLoginActivity loginActivity, Activity activity) {
        super(activity);
        this.loginActivity = loginActivity;
    }

    @Override
    protected void onMaintenanceAbsent(int code, Map<String, String> params, JSONObject json) {
        this.loginActivity.onLoginSuccess(code, params, json);
    }

    @Override
    protected void onMaintenanceCheckFailed(int code, Map<String, String> params, JSONObject json) {
        this.loginActivity.onLoginFailed(code, params, json);
    }
}
