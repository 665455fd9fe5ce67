/*
 * Turns the get_requests HTTP response into exactly one sendResult call on the task's abroad and
 * callback: -1 for an unparsable body, the server's code and message for a failed response, or
 * success code 0 with the parsed GameRequestResponse.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.galnotra.sdk.abroad.SDKRemoteAbroad;
import com.galnotra.sdk.base.model.GameRequestResponse;

class GameRequestCallback implements HttpRequestEngine.ResponseCallback {
    final GameRequestsThread task;

    GameRequestCallback(GameRequestsThread task) {
        this.task = task;
    }

    @Override
    public void onSuccess(int statusCode, String response, Bundle msgBundle) {
        HttpRequestEngine.ApiResponse rsp = HttpRequestEngine.ApiResponse.parse(response);
        if (null == rsp) {
            this.task.abroad.sendResult(this.task.callback, false, -1,
              "Err unknown", null);
            return;
        }
        if (!rsp.isSuccess()) {
            this.task.abroad.sendResult(this.task.callback, false, rsp.getCode(),
              rsp.getMessage(), null);
            return;
        }
        GameRequestResponse rspItems = GameRequestResponse.parse(rsp.getJson());
        // The parsed items travel in the Bundle under the key GameRequestResponse, which the
        // receiver must read back with that same key.
        Bundle result = new Bundle();
        result.putSerializable("GameRequestResponse", rspItems);
        this.task.abroad.sendResult(this.task.callback, true, 0,
          "Success", result);
    }

    @Override
    public void onError(int statusCode, Exception exception, Bundle msgBundle) {
        // Every transport failure reports -2, whatever the status code or exception; neither is
        // forwarded.
        this.task.abroad.sendResult(this.task.callback, false,
          -2, "Network err", null);
    }
}
