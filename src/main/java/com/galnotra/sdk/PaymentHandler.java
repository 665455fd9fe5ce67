/*
 * Sends purchase requests and relays their replies. startPurchase adds the signed-in user's
 * app_uid and app_token, base fields, plat_type and Android ID, then a GoogleAdIdPaymentThread
 * adds the advertising ID and sends request 40. createOrder builds an order, and a
 * PurchaseQueryThread sends request 303. handleResponse turns replies to either code into success
 * or failure events.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.common.util.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaymentHandler extends BaseProtoHandler {

    public PaymentHandler() {

    }

    public void startPurchase(final Map<String, String> extraParams, final Bundle extras) {
        final Map<String, String> params = new HashMap();
        // Caller params go in first, so the user fields and plat_type added afterwards replace any
        // same-named caller keys.
        if (extraParams != null) params.putAll(extraParams);
        // user info
        final UserSessionManager sessionManager = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        User user = sessionManager.getUser();
        if (user != null) {
            params.put("app_uid", user.getAppUid() + "");
            params.put("app_token", user.getAppToken());
            SdkRuntime.getInstance().fillBaseParams(params);
            params.put("plat_type", "1");
            // 设备标识：device_id2 为 androidId，device_id1 在子线程中获取广告id
            // androidid
            String androidID = DeviceUtils.getAndroidId(SdkRuntime.getInstance().getContext());
            if (!TextUtils.isEmpty(androidID))
                params.put("device_id2", androidID);

            // The request is sent from the new thread after the advertising ID lookup; this method
            // returns before that happens.
            GoogleAdIdPaymentThread paramThread = new GoogleAdIdPaymentThread(PaymentHandler.this, params, extras);
            paramThread.start();

        } else {
            // With no signed-in user, no request is sent. Failure -3 for code 40 is routed through
            // handleResponse with the caller's original params.
            handleResponse(40, extraParams, extras, false, -3, null);
        }
    }

    /**
     * 创建订单
     */
    public void createOrder(final int productId, final PayType payType, int activity) {
        Map<String, String> params = new HashMap<>();
        SdkRuntime.getInstance().fillBaseParams(params);
        // user info
        final UserSessionManager sessionManager = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        User user = sessionManager.getUser();
        // When no user is signed in, nothing is sent and no event is dispatched.
        if (user != null) {
            params.put("app_uid", String.valueOf(user.getAppUid()));
            params.put("app_token", user.getAppToken());
            params.put("amount", String.valueOf(productId));
            params.put("pay_type", String.valueOf(payType.getPayType()));
            params.put("id", String.valueOf(activity));
            // 在子线程中请求创建订单
            PurchaseQueryThread thread = new PurchaseQueryThread(PaymentHandler.this, params);
            thread.start();
        }
    }


    @Override
    protected void handleResponse(int requestCode, Map<String, String> requestParams,
                                  Bundle extras, boolean successful, int errorCode, JSONObject allInfo) {
        // Only codes 40 and 303 are handled. Success passes the reply body and failure passes the
        // error code, through different dispatchEvent overloads.
        if (requestCode == 40
                || requestCode == 303) {
            if (successful) {
                dispatchEvent(requestCode, true, requestParams, extras, allInfo);
            } else {
                dispatchEvent(requestCode, false, requestParams, extras, errorCode);
            }
        }
    }


}
