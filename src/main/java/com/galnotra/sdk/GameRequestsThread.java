/*
 * Fetches one page of relation requests for the logged-in user on its own thread: run reads the
 * session user, builds the request parameters and posts them, and GameRequestCallback later
 * reports the outcome through abroad and callback. Call start, not run, to keep the network work
 * off the caller's thread.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.abroad.SDKRemoteAbroad;
import com.galnotra.sdk.base.model.User;

import java.util.HashMap;
import java.util.Map;

public class GameRequestsThread extends Thread {
    final SDKRemoteAbroad abroad;
    final RemoteCallback callback;
    final String reqId;
    final int page;

    public GameRequestsThread(SDKRemoteAbroad abroad, RemoteCallback callback, String reqId, int page) {
        super();
        this.abroad = abroad;
        this.callback = callback;
        this.reqId = reqId;
        this.page = page;
    }

    @Override
    public void run() {
        UserSessionManager session = (UserSessionManager)SdkRuntime.getInstance().getManager(0);
        User user = session.getUser();
        // Without a logged-in user no request is sent and code 4 is reported at once.
        if (null == user) {
            this.abroad.sendResult(this.callback, false, 4, "No user logged in", null);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("req_id", this.reqId);
        // Numbers go in as decimal strings, e.g. page 2 becomes 2 as text.
        params.put("page", "" + this.page);
        params.put("app_uid", "" + user.getAppUid());
        params.put("app_token", user.getAppToken());
        SdkRuntime.getInstance().fillBaseParams(params);
        GameRequestCallback requestCallback = new GameRequestCallback(this);
        // The path and the same params map are also given to RequestDispatcher together with the
        // callback that receives the response.
        SdkRuntime.getInstance().getHttpsEngine().postToDefaultHostLegacy("/api/sdk/relation/get_requests", params,
          new RequestDispatcher(requestCallback,
          ActionRegistry.ApiConstants.getServerPort(),
          "/api/sdk/relation/get_requests",
          params));
    }
}
