/*
 * Sends account-association requests and turns their responses into SDK events.
 * requestPlayerAssociation posts command 60 with a player id. submitAssociateCode posts command 5
 * with the logged-in user's uid and token, the association id, the code and a fixed assoc_type of
 * "0". Responses return through BaseProtoHandler.onProtoResponse into handleResponse, which reads
 * phone and email values and dispatches them through SdkRuntime, using the command number as the
 * result code. When no user is logged in, submitAssociateCode skips the network and reports
 * failure code -3 directly.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 账号关联 处理器.
 */
public class AssociateHandler extends BaseProtoHandler {
    private static final String TAG = "AssociateHandler";
    
    
    public AssociateHandler() {
    }

    /**
     * A null or empty playerId sends nothing and dispatches no event, so the caller never hears
     * back.
     */
    public void requestPlayerAssociation(final String playerId) {
        if (!TextUtils.isEmpty(playerId)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("player_id", playerId);

            SdkRuntime.getInstance().fillBaseParams(params);
            sendRequest(60, params);
        }
    }

    public void submitAssociateCode(String associateId, String code) {
        if (!TextUtils.isEmpty(associateId) && !TextUtils.isEmpty(code)) {
            Map<String, String> params = new HashMap<String, String>();
            // Manager 0 is cast to UserSessionManager here and again in handleResponse.
            UserSessionManager userSessionManager = (UserSessionManager)SdkRuntime.getInstance().getManager(0);
            final User user = userSessionManager.getUser();
            if (user != null) {
                params.put("app_uid", "" + user.getAppUid());
                params.put("app_token", user.getAppToken());
                SdkRuntime.getInstance().fillBaseParams(params);
                params.put("id", associateId);
                params.put("code", code);
                // "0" makes handleResponse store the returned id as the associated phone; a value
                // of "1" would store it as the email instead.
                params.put("assoc_type", "0");

                sendRequest(5, params);
            } else {
                // Calls handleResponse directly on the caller's thread, bypassing onProtoResponse,
                // so there is no logging and no lock; the failure event carries code -3 and an
                // empty params map.
                handleResponse(5, params, null, false, -3, null);
            }
        }
    }

    @Override
    protected void handleResponse(int cmd, Map<String, String> requestParams, Bundle requestExtras, boolean success, int code, JSONObject json) {
        switch(cmd) {
            case 60: {
                // Each of phone and email stays null when its key is absent; the success event's
                // extra arguments are requestParams, phone and email, in that order.
                if (success) {
                    String phone = null;
                    if (json.has("phone")) {
                        phone = json.optString("phone");
                    }
                    String email = null;
                    if (json.has("email")) {
                        email = json.optString("email");
                    }
                    dispatchEvent(
                            cmd
                            , true
                            , 0
                            , requestParams
                            , phone
                            , email);
                } else {
                    // Failure events carry only the code and the request params, with no phone or
                    // email arguments.
                    dispatchEvent(cmd, false, code, requestParams);
                }
                break;

            }

            case 5: {
                if (success) {
                    UserSessionManager userSessionManager = (UserSessionManager)SdkRuntime.getInstance().getManager(0);
                    User user = userSessionManager.getUser();
                    String phone = null;
                    String email = null;

                    // With no user, no "id" or no assoc_type, phone and email stay null, but a
                    // success event is still dispatched.
                    if (user != null) {
                        if (json.has("id")) {
                            String id = json.optString("id");
                            if (requestParams != null && requestParams.containsKey("assoc_type")) {
                                int assoc_type = -1;
                                try {
                                    // A non-numeric assoc_type is logged and stays -1, which
                                    // matches neither case, so nothing is stored but the current
                                    // values are still read back.
                                    assoc_type = Integer.parseInt(requestParams.get("assoc_type"));
                                } catch (NumberFormatException e) {
                                    LogUtils.w(TAG, "warning:", e);
                                }
                                switch (assoc_type) {
                                    case 0:
                                        user.userInfo.setAssociatePhone(id);
                                        break;
                                    case 1:
                                        user.userInfo.setAssociateEmail(id);
                                        break;
                                }

                                // Both values are read back so the event reports the full pair;
                                // for example, after assoc_type 0 with id X, phone is X and email
                                // is whatever was already stored.
                                phone = user.userInfo.getAssociatePhone();
                                email = user.userInfo.getAssociateEmail();
                            }
                        }
                    }

                    dispatchEvent(
                            cmd
                            , true
                            , 0
                            , requestParams
                            , phone
                            , email
                    );
                } else {
                    dispatchEvent(
                            cmd
                            , false
                            , code
                            , requestParams
                    );
                }
                break;
            }
        }
    }
}
