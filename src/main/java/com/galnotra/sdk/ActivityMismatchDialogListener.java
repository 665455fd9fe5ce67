/*
 * Re-sends a request after the user responds to the activation-code dialog. Any button dismisses
 * the dialog, copies the task's original parameters, adds the activation code now held by the
 * session manager, and resends with the task's request code and bundle.
 */
package com.galnotra.sdk;

import java.util.HashMap;
import java.util.Map;

class ActivityMismatchDialogListener implements NoticeDialog.DialogButtonListener {
    final ActivityMismatchDialogTask task;

    ActivityMismatchDialogListener(ActivityMismatchDialogTask task) {
        this.task = task;
    }

    @Override
    public void onButtonClick(NoticeDialog dialog, int button) {

        dialog.dismiss();
        // A fresh map is used, so the task's original parameter map stays unchanged while
        // activation_code is added or replaced.
        final Map<String, String> params = new HashMap<>();
        if (this.task.requestParams != null) {
            params.putAll(this.task.requestParams);
        }
        final UserSessionManager sessionManager = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        // With no activate_code extra stored, the request is resent with only the original
        // parameters. Unlike login(), an empty stored code is still sent.
        if (sessionManager.hasExtra("activate_code")) {
            final String code = sessionManager.getExtra("activate_code");
            params.put("activation_code", code);
        }
        this.task.loginHandler.sendRequestWithExtras(this.task.requestCode, params, this.task.bundle);
    }
}
