/*
 * Routes the outcome of the auto-login screen's version check back into that activity through its
 * static helpers. Any result is handed to handleVersionInfo. A failure passes its code and message
 * to retryLogin, the same entry point the activation dialog's confirm path uses.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.activity.CommonAutoLoginActivity;

/**
 * Version check result of the auto-login screen: a result goes on to the version handling, a
 * failure retries the login.
 */
public class AutoLoginVersionCallback implements VersionCheckManager.VersionCheckListener {
    final CommonAutoLoginActivity activity;

    public AutoLoginVersionCallback(CommonAutoLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(VersionCheckManager.VersionInfo info) {
        CommonAutoLoginActivity.handleVersionInfo(activity, info);
    }

    @Override
    public void onFailure(int errorCode, String errorMsg) {
        CommonAutoLoginActivity.retryLogin(activity, errorCode, errorMsg);
    }
}
