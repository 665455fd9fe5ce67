/*
 * Reports the reply to the quick-login reset request sent by ResetQuickLoginThread to that
 * thread's listener.
 */
package com.galnotra.sdk;

import android.os.Bundle;

/**
 * 重置快速登陆回调
 */

final class ResetQuickLoginCallback implements HttpRequestEngine.ResponseCallback {

    final ResetQuickLoginThread task;

    ResetQuickLoginCallback(ResetQuickLoginThread task) {
        this.task = task;
    }

    /**
     * Success carries no data, so the listener's bundle holds only errMsg "Success". An unreadable
     * reply gives rc -1, a rejected one gives the server's code, and a transport error gives rc -2
     * through onError.
     */
    @Override
    public void onSuccess(int code, String response, Bundle b) {
        HttpRequestEngine.ApiResponse body = HttpRequestEngine.ApiResponse.parse(response);
        if (body == null) {
            task.owner.sendResult(task.listener, false, -1, "Err unknown", null);
            return;
        }
        if (!body.isSuccess()) {
            task.owner.sendResult(task.listener, false, body.getCode(), body.getMessage(), null);
            return;
        }
        task.owner.sendResult(task.listener, true, 0, "Success", null);
    }

    @Override
    public void onError(int code, Exception e, Bundle b) {
        task.owner.sendResult(task.listener, false, -2, "Network err", null);
    }
}
