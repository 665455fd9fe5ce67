/*
 * Turns the server's reply to a points-spending request into a RemoteCallback result for the
 * task's listener. On success it also stores the user's new point balance in the session and
 * broadcasts it. The task supplies both owner and listener.
 */
package com.galnotra.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.base.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消费积分回调
 */

final class ConsumePointsCallback implements HttpRequestEngine.ResponseCallback {

    /**
     * The task that sent the request; its owner and listener receive every result.
     */
    final ConsumePointsTask task;

    ConsumePointsCallback(ConsumePointsTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(int code, String response, Bundle b) {
        HttpRequestEngine.ApiResponse body = HttpRequestEngine.ApiResponse.parse(response);
        // An unreadable reply gives rc -1, and a rejected one passes the server's own code and
        // message through.
        if (body == null) {
            task.owner.sendResult(task.listener, false, -1, "Err unknown", null);
            return;
        }
        if (!body.isSuccess()) {
            task.owner.sendResult(task.listener, false, body.getCode(), body.getMessage(), null);
            return;
        }
        Bundle bundle = new Bundle();
        // Stays 0 if the body is not valid JSON or has no rest_points, so success is still
        // reported with restAmount "0". A reply with rest_points "120" yields 120.
        int restPoint = 0;
        try {
            JSONObject object = new JSONObject(body.getRawBody());
            String restPointStr = object.getString("rest_points");
            restPoint = Integer.parseInt(restPointStr);
            UserSessionManager userSessionManager =
                (UserSessionManager) SdkRuntime.getInstance().getManager(0);
            User user = userSessionManager.getUser();
            user.userInfo.setRestPoint(restPoint);
            // The broadcast's action is the SDK package name, with type 11 and the new balance as
            // price. It is sent only after the session user holds the new balance.
            Intent intent = new Intent(
                ActionRegistry.ExtraKeys.getSdkPackageName(SdkRuntime.getInstance().getContext()));
            intent.putExtra("type", 11);
            intent.putExtra("price", restPoint);
            SdkRuntime.getInstance().sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bundle.putString("restAmount", restPoint + "");
        task.owner.sendResult(task.listener, true, 0, "Success", bundle);
    }

    /**
     * Transport failures map to rc -2.
     */
    @Override
    public void onError(int code, Exception e, Bundle b) {
        task.owner.sendResult(task.listener, false, -2, "Network err", null);
    }
}
