/*
 * Sends identity-verification requests for the current user and applies the server's verdict to
 * that user. submitIdentity sends type 300 and queryIdentity sends type 302, both with the current
 * user's app_uid and app_token. handleResponse dispatches an event for each. For type 300 it also
 * sets the user's identified and abuse-prevention flags. Both request methods return silently when
 * there is no logged-in user, so no event follows in that case.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.galnotra.sdk.base.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IdentityHandler extends BaseProtoHandler {

    public IdentityHandler() {
    }


    public void submitIdentity(String name, String identityCode) {
        // Only a null identityCode is rejected; name is not checked and may be put into the map as
        // null.
        if (identityCode == null)
            return;

        Map<String, String> pars = new HashMap<String, String>();
        SdkRuntime.getInstance().fillBaseParams(pars);
        UserSessionManager mgr = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        User user = mgr.getUser();
        // Unlike BindHandler, a missing user produces no failure event.
        if (user == null)
            return;
        pars.put("app_uid", String.valueOf(user.getAppUid()));
        pars.put("app_token", user.getAppToken());
        pars.put("name", name);
        pars.put("identity_code", identityCode);

        sendRequest(300, pars);
    }

    public void queryIdentity() {
        Map<String, String> pars = new HashMap<String, String>();
        SdkRuntime.getInstance().fillBaseParams(pars);
        UserSessionManager mgr = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        User user = mgr.getUser();
        if (user == null)
            return;
        pars.put("app_uid", String.valueOf(user.getAppUid()));
        pars.put("app_token", user.getAppToken());

        sendRequest(302, pars);
    }

    @Override
    protected void handleResponse(int type, Map<String, String> params, Bundle extraInfo, boolean status, int errorCode, JSONObject jsonObject) {
        switch (type) {
            // query identity
            case 302:
                // A successful query dispatches only the status; nothing from the response is
                // stored on the user.
                if (status) {
                    dispatchEvent(type, true, 0, params);
                } else {
                    dispatchEvent(type, false, errorCode, params);
                }
                break;
            // submit identity
            case 300:
                if (status) {
                    User user = ((UserSessionManager) SdkRuntime.getInstance().getManager(0)).getUser();
                    // The result is applied only if the current user still has the app_uid that
                    // was sent; if the user changed while the request was in flight, the result is
                    // a -1 failure.
                    if (user == null || params == null || !String.valueOf(user.getAppUid()).equals(params.get("app_uid"))) {
                        dispatchEvent(type, false, -1, params);
                        return;
                    }
                    // Defaults apply when "identity" is missing or is not an object: not verified,
                    // allowPayment true.
                    boolean isVerified = false;
                    boolean allowPayment = true;
                    if (!jsonObject.has("identity")) {
                        allowPayment = true;
                        isVerified = false;
                    } else {
                        JSONObject identity = jsonObject.optJSONObject("identity");
                        if (identity != null) {
                            allowPayment = true;
                            isVerified = false;
                            if (identity.has("is_rn"))
                                isVerified = identity.optBoolean("is_rn", false);
                            if (identity.has("is_adult"))
                                allowPayment = !identity.optBoolean("is_adult", false);
                        }

                    }

                    user.userInfo.setIdentified(isVerified);
                    user.userInfo.setAbusePrevented(allowPayment);
                    dispatchEvent(type, true, 0, params);
                } else {
                    dispatchEvent(type, false, errorCode, params);
                }
                break;
        }
    }


}
