/*
 * Tells the user the activation code was not correct and opens an activation dialog. The dialog's
 * listener later resends the same request using the owner, request code, parameters and extras
 * kept here.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

class ActivationErrorTask implements Runnable {
    final RegisterHandler owner;
    final Activity activity;
    final Map params;
    final int requestCode;
    final Bundle extras;

    ActivationErrorTask(RegisterHandler registerHandler, Activity activity, Map map, int code, Bundle bundle) {
        owner = registerHandler;
        this.activity = activity;
        params = map;
        requestCode = code;
        extras = bundle;
    }

    @Override
    public void run() {
        // The message's string resource is picked from two names by the runtime's foreign flag.
        ToastHelper.makeText(SdkRuntime.getInstance().getContext(),
                ResourceUtil.resolveStringResource(SdkRuntime.getInstance().getContext(), SdkRuntime.getInstance().isForeign(),
                "lilith_sdk_abroad_err_acti_not_correct", "lilith_sdk_domestic_err_acti_not_correct"), 0).show();
        // Passing this task lets the listener reach the stored request fields when the user
        // confirms.
        new ActivateDialog(activity, new ActivationDialogListener(this)).show();
    }
}
