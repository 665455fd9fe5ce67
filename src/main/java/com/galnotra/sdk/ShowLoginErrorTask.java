/*
 * Runs on the main thread to show an alert with the login error text. Its single positive button
 * uses OpenUrlClickListener, which reads this task's url and activity.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.AlertDialog;

class ShowLoginErrorTask implements Runnable {
    final LoginHandler loginHandler;
    final Activity activity;
    final String message;
    final String url;

    ShowLoginErrorTask(LoginHandler handler, Activity activity, String message, String url) {
        this.loginHandler = handler;
        this.activity = activity;
        this.message = message;
        this.url = url;
    }

    @Override
    public void run() {
        // setCancelable(false) stops the back key and outside taps from dismissing the dialog,
        // leaving the button as the way to close it.
        final AlertDialog.Builder builder = ResourceUtil.createAlertDialogBuilder(this.activity).
                setMessage(this.message).
                setCancelable(false);
        builder.setPositiveButton(R.string.lilith_sdk_go_facebook, new OpenUrlClickListener(this)).show();
    }
}
