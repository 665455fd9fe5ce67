/*
 * Runs on the main thread after a login fails with error 150. It shows a short toast, then opens
 * an activation dialog whose listener replays the failed request. The fields keep that request's
 * handler, code, parameters, bundle and host activity so the listener can resend it unchanged.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Map;

class ActivityMismatchDialogTask implements Runnable{

    final LoginHandler loginHandler;
    final Bundle bundle;
    final int requestCode;
    final Map<String, String> requestParams;
    final Activity act;


    ActivityMismatchDialogTask(LoginHandler loginHandler, Activity act, Map<String, String> requestParams, int requestCode, Bundle extras) {
        this.loginHandler = loginHandler;
        this.act = act;
        this.requestParams = requestParams;
        this.requestCode = requestCode;
        this.bundle = extras;
    }

    @Override
    public void run() {
        final Context context = SdkRuntime.getInstance().getContext();
        final boolean isForeign = SdkRuntime.getInstance().isForeign();
        final String tip;
        // The foreign flag and both resource names are passed so the helper can choose the toast
        // text.
        tip = ResourceUtil.resolveStringResource(context, isForeign,
                "lilith_sdk_abroad_err_acti_not_correct",
                "lilith_sdk_domestic_err_acti_not_correct");
        ToastHelper.makeText(SdkRuntime.getInstance().getContext(), tip, Toast.LENGTH_SHORT).show();
        // Passing this task lets the listener read the stored request data when a button is
        // pressed.
        final ActivateDialog actDialog = new ActivateDialog(act,new ActivityMismatchDialogListener(this));
        actDialog.show();
    }
}
