/*
 * Closes the activation dialog when its button is pressed, then resends the request stored in
 * ActivationErrorTask. The resent parameters are a copy of the task's own parameters with the
 * saved activation code added.
 */
package com.galnotra.sdk;

import java.util.HashMap;
import java.util.Map;

class ActivationDialogListener implements NoticeDialog.DialogButtonListener {
    final ActivationErrorTask task;

    ActivationDialogListener(ActivationErrorTask activationErrorTask) {
        task = activationErrorTask;
    }

    @Override
    public void onButtonClick(NoticeDialog noticeDialog, int i) {
        noticeDialog.dismiss();
        // The new map keeps the code added below out of the task's own parameters. A null
        // parameter map yields a request carrying only the activation code, if one is stored.
        Map<String, String> hashMap = new HashMap<>();
        if (task.params != null) {
            hashMap.putAll(task.params);
        }
        UserSessionManager userSessionManager = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        if (userSessionManager.hasExtra("activate_code")) {
            hashMap.put("activation_code", userSessionManager.getExtra("activate_code"));
        }
        RegisterHandler owner = task.owner;
        int requestCode = task.requestCode;
        owner.sendRequestWithExtras(requestCode, hashMap, task.extras);
    }
}
