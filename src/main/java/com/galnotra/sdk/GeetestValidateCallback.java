/*
 * Reports the outcome of the validate request that the verification thread sends for any mode
 * other than 1.
 */
package com.galnotra.sdk;

import android.os.Bundle;

/**
 * 极验请求回调
 */

final class GeetestValidateCallback implements HttpRequestEngine.ResponseCallback {

    final GeetestThread task;

    GeetestValidateCallback(GeetestThread task) {
        this.task = task;
    }

    /**
     * A successful validation hands back the caller's own bundle from the thread, not anything
     * from the reply. Failures give rc -1 for an unreadable reply, the server's code and message
     * for a rejected one, and rc -2 for a transport error.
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
        } else {
            task.owner.sendResult(task.listener, true, 0, "Success", task.bundle);
        }
    }

    @Override
    public void onError(int code, Exception e, Bundle b) {
        task.owner.sendResult(task.listener, false, -2, "Network err", null);
    }
}
