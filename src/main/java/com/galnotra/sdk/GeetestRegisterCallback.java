/*
 * Reports the outcome of the register request that the verification thread sends when its mode is
 * 1.
 */
package com.galnotra.sdk;

import android.os.Bundle;

/**
 * 极验请求回调
 */

final class GeetestRegisterCallback implements HttpRequestEngine.ResponseCallback {

    final GeetestThread task;

    GeetestRegisterCallback(GeetestThread task) {
        this.task = task;
    }

    /**
     * On success the listener gets any bundle the engine passed in, plus the whole raw reply under
     * "response". An unreadable reply gives rc -1, a rejected one gives the server's code and
     * message, and a transport error gives rc -2.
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
            Bundle bundle = new Bundle();
            if (b != null) {
                bundle.putAll(b);
            }
            bundle.putString("response", response);
            task.owner.sendResult(task.listener, true, 0, "Success", bundle);
        }
    }

    @Override
    public void onError(int code, Exception e, Bundle b) {
        task.owner.sendResult(task.listener, false, -2, "Network err", null);
    }
}
