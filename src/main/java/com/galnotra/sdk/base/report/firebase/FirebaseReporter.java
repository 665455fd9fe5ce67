/*
 * Logs SDK events, revenue, sign-ups and logins to Firebase Analytics from the main process.
 * onCreateInMainProcess creates the analytics instance and caches the Android ID and MAC address.
 * Every report method returns early while analytics is null. Event bundles copy the caller's
 * non-empty pairs after a "new_event_name" entry that holds the event name. Revenue events also
 * add currency, the amount under two keys, and the cached device ids.
 */
package com.galnotra.sdk.base.report.firebase;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galnotra.sdk.BaseReporter;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.DeviceUtils;

import java.util.Map;

public class FirebaseReporter extends BaseReporter {
    /**
     * Cached once at setup and attached only to revenue events, through addDeviceIds.
     */
    private String androidId;
    private String macAddress;
    private String pendingToken;
    private FirebaseAnalytics analytics;

    @Override
    @SuppressLint({"MissingPermission"})
    public void onCreateInMainProcess() {
        Application application = LilithSDK.getInstance().getApplication();
        if (application == null) return;
        analytics = FirebaseAnalytics.getInstance(application);
        androidId = DeviceUtils.getAndroidId(application);
        macAddress = DeviceUtils.getMacAddress(application);
    }

    @Override
    public void onCreateInSdkProcess() {
    }

    @Override
    public void reportInMainProcess(String eventName, String param, Map<String, String> eventParams) {
        // Does nothing until onCreateInMainProcess has created analytics.
        if ((analytics == null) || TextUtils.isEmpty(eventName)) return;
        Bundle bundle = new Bundle();
        // Written first, so a caller key named "new_event_name" would replace it.
        bundle.putString("new_event_name", eventName); // 把事件存到按键参数里
        if (eventParams != null && !eventParams.isEmpty()) {
            for (String key : eventParams.keySet()) {
                String value = eventParams.get(key);
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
                    continue;
                bundle.putString(key, value);
            }
        }
        analytics.logEvent(eventName, bundle);
    }

    @Override
    public void reportWithRevenueInMainProcess(String eventName, String param, String currency, double amount, Map<String, String> eventParams) {
        if ((analytics == null) || TextUtils.isEmpty(eventName)) return;
        Bundle bundle = new Bundle();
        bundle.putString("new_event_name", eventName); // 把事件存到按键参数里
        if (eventParams != null && !eventParams.isEmpty()) {
            for (String key : eventParams.keySet()) {
                String value = eventParams.get(key);
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
                    continue;
                bundle.putString(key, value);
            }
        }

        // Put after the caller's pairs, so these override incoming keys with the same names; the
        // amount goes under both "revenue" and the standard value key.
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        bundle.putDouble("revenue", amount);
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, amount);

        addDeviceIds(bundle); // 添加DeviceIds

        analytics.logEvent(eventName, bundle);
    }

    /**
     * Only the revenue path calls this; a null bundle is ignored.
     */
    private void addDeviceIds(Bundle bundle) {
        if (bundle == null) return;
        bundle.putString("android_id", androidId);
        bundle.putString("mac_address", macAddress);
    }

    @Override
    public void reportRegisterInMainProcess(User user) {
        if (analytics == null) return;
        Bundle bundle = new Bundle();

        // 注册事件
        User loginUser = LilithSDK.getInstance().queryCurrentUser();
        if (loginUser != null) {
            bundle.putString(FirebaseAnalytics.Param.METHOD, loginUser.getLoginType().name());
            // The same bundle, holding only the login method, is logged as both the standard
            // sign-up event and event_activation.
            analytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

            // 激活事件
            analytics.logEvent("event_activation", bundle);
        }
    }

    @Override
    public void reportLoginInMainProcess(User user) {
        if (analytics == null) return;
        Bundle bundle = new Bundle();

        // 登录事件
        User loginUser = LilithSDK.getInstance().queryCurrentUser();
        // As in registration, the method comes from queryCurrentUser, and no current user means no
        // login event.
        if (loginUser != null) {
            bundle.putString(FirebaseAnalytics.Param.METHOD, loginUser.getLoginType().name());
            analytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
        }
    }
}
