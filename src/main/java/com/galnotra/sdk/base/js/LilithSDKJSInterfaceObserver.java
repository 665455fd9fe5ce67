/*
 * Turns SDK observer callbacks into web-page events: each override builds a JSONObject and hands
 * it to SdkWebBridge.dispatchEvent under a fixed event name. The login type travels as a nested
 * "loginType" object that holds both of LoginType's numbers, and the app uid travels as text. JSON
 * errors are only printed, so a JSON error never stops the dispatch.
 */
package com.galnotra.sdk.base.js;

import com.galnotra.sdk.SDKObserver;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.SdkWebBridge;

import org.json.JSONException;
import org.json.JSONObject;

public class LilithSDKJSInterfaceObserver extends SDKObserver {
    /**
     * Shared by all callbacks, so every event goes to this one bridge.
     */
    final SdkWebBridge bridge;

    /**
     * Forwards SDK login, pay and bind results to the web page as bridge events. Login success and
     * failure both use the "login" event, and only failure carries an "error" object.
     */
    public LilithSDKJSInterfaceObserver(SdkWebBridge bridge) {
        super();
        this.bridge = bridge;
    }

    @Override
    protected void onLoginFinish(long appUid, String appToken, LoginType loginType) {
        JSONObject data = new JSONObject();
        try {
            // 登录 loginType 信息
            JSONObject loginTypeJson = new JSONObject();
            // For TYPE_MOBILE_LOGIN this gives loginTypeValue 1 and authTypeValue 1; for
            // TYPE_FACEBOOK_LOGIN it gives 2 and -1.
            loginTypeJson.put("loginTypeValue", loginType.getLoginType());
            loginTypeJson.put("authTypeValue", loginType.getAuthType());
            data.put("loginType", loginTypeJson);

            // 用户的 appUid 和 appToken
            data.put("appUid", String.valueOf(appUid));
            // A null appToken leaves the key out, because org.json's put removes a name whose
            // value is null.
            data.put("appToken", appToken);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Dispatch happens even if a put threw, so the page may receive a partly filled object.
        bridge.dispatchEvent("login", data);
    }

    @Override
    protected void onLoginFailed(LoginType loginType, int reason) {
        JSONObject data = new JSONObject();
        try {
            // error
            JSONObject error = new JSONObject();
            // Unlike success, no appUid or appToken is added, so the page sees only error and
            // loginType.
            error.put("code", reason);
            // The message is always empty here; only the numeric reason code tells failures apart.
            error.put("message", "");
            data.put("error", error);

            // 登录 loginType 信息
            JSONObject loginTypeJson = new JSONObject();
            loginTypeJson.put("loginTypeValue", loginType.getLoginType());
            loginTypeJson.put("authTypeValue", loginType.getAuthType());
            data.put("loginType", loginTypeJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bridge.dispatchEvent("login", data);
    }

    @Override
    protected void onPayFinish(boolean success, int orderId, String productId, PayType payType) {
        JSONObject data = new JSONObject();
        try {
            // The order id is sent under "payValue", not "orderId".
            data.put("payValue", orderId);
            data.put("productId", productId);
            // payType is sent as its numeric code; for example, TYPE_PAYPAL gives 10.
            data.put("payType", payType.getPayType());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Failure adds error beside the order fields rather than replacing them, so a failed pay
        // event still carries payValue, productId and payType.
        if (!success) {
            try {
                JSONObject error = new JSONObject();
                // Failure always reports code -1 and never carries a real reason.
                error.put("code", -1);
                error.put("message", "Pay failed");
                data.put("error", error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        bridge.dispatchEvent("pay", data);
    }

    @Override
    protected void onBindFinish(boolean success, long appUid, String appToken, LoginType loginType) {
        JSONObject data = new JSONObject();
        // A successful bind carries only account fields, a failed one carries only "error", never
        // both.
        if (success) {

            try {
                // 绑定的 loginType 信息
                JSONObject loginTypeJson = new JSONObject();
                loginTypeJson.put("loginTypeValue", loginType.getLoginType());
                loginTypeJson.put("authTypeValue", loginType.getAuthType());
                // Same nested loginType shape as the login events.
                data.put("loginType", loginTypeJson);

                // 用户的 appUid 和 appToken
                data.put("appUid", String.valueOf(appUid));
                data.put("appToken", appToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject error = new JSONObject();
                // As with pay, a failed link always reports -1, whatever the cause.
                error.put("code", -1);
                error.put("message", "Link failed");
                data.put("error", error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Bind results go out as the "link" event, not "bind".
        bridge.dispatchEvent("link", data);
    }
}
